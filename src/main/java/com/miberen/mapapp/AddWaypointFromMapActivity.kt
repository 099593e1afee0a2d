package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialogs.EditWaypointDialog
import com.miberen.mapapp.model.WayPoint

/**
 * Stores a waypoint handed over as extra "wp" (a [WayPoint]): shows the waypoint dialog (name, description, folder,
 * icon) for it and closes when the dialog is gone.
 */
open class AddWaypointFromMapActivity : AppCompatActivity() {

    /** The waypoint dialog's arguments for this start, or null when the intent names no waypoint. */
    protected open fun dialogArguments(): Bundle? = intent.getParcelableExtra<WayPoint>("wp")?.let { wp ->
        Bundle().apply {
            putBoolean("show_folders", true)
            putParcelable("wp_parc", wp)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is EditWaypointDialog && !isChangingConfigurations) finish()
            }
        }, false)
        if (savedInstanceState != null) return
        val args = dialogArguments()
        if (args == null) {
            finish()
            return
        }
        val dlg = EditWaypointDialog()
        dlg.arguments = args
        dlg.show(supportFragmentManager, "add_wp")
    }
}
