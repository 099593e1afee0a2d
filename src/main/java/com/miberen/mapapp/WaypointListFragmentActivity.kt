package com.miberen.mapapp

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Hosts the folder-based waypoint list [WaypointListFragment] as its whole screen (the fragment reads this
 * activity's intent extra `req_code`, its preferences for the sort order, and finishes it when a waypoint is followed).
 * The map screen's options menu opens it.
 */
class WaypointListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, WaypointListFragment(), "wp_list")
                .commitNow()
        }
    }
}
