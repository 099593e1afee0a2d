package com.miberen.mapapp

import android.os.Bundle
import app.dialogs.EditWaypointDialog

/**
 * Edits the stored waypoint with the id of the extra "wpId" (name, description, folder, icon) in the waypoint dialog
 * [EditWaypointDialog], and closes when the dialog is gone.
 */
class EditWaypointActivity : AddWaypointFromMapActivity() {

    override fun dialogArguments(): Bundle? = intent.getLongExtra("wpId", -1L).takeIf { it != -1L }?.let { wpId ->
        Bundle().apply {
            putBoolean("show_folders", true)
            putLong("wpId", wpId)
        }
    }
}
