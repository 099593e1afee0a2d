package com.miberen.mapapp

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Hosts the folder-based route list [RouteListFragment] as its whole screen, as [WaypointListFragmentActivity] hosts
 * the waypoint one (nothing in the code hosts the fragment). The map screen's options menu opens it.
 */
class RouteListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, RouteListFragment(), "route_list")
                .commitNow()
        }
    }
}
