package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the folder-based route list [RouteListFragment] as its whole screen, as [WaypointListFragmentActivity] hosts
 * the waypoint one (nothing in the code hosts the fragment). The map screen's options menu opens it.
 */
class RouteListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, RouteListFragment(), "route_list")
                .commitNow()
        }
    }
}
