package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialogs.EditWaypointDialog

/**
 * Edits the stored waypoint with the id of the extra "wpId" (name, description, folder, icon) in the waypoint dialog
 * [EditWaypointDialog], and closes when the dialog is gone.
 */
class EditWaypointActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is EditWaypointDialog && !isChangingConfigurations) finish()
            }
        }, false)
        if (savedInstanceState != null) return
        val wpId = intent.getLongExtra("wpId", -1L)
        if (wpId == -1L) {
            finish()
            return
        }
        val dlg = EditWaypointDialog()
        dlg.arguments = Bundle().apply {
            putBoolean("show_folders", true)
            putLong("wpId", wpId)
        }
        dlg.show(supportFragmentManager, "edit_wp")
    }
}
