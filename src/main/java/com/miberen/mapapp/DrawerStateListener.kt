/*
 * Routes DrawerLayout events for two drawers, told apart by view id. The left drawer is mirrored
 * into the ActionBarDrawerToggle and runs work deferred until it closes, while the right drawer
 * drives the activity's POI legend. All state lives on the activity, not in this listener.
 */
package com.miberen.mapapp

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

class DrawerStateListener(
    private val toggle: ActionBarDrawerToggle,
    private val activity: TileMapActivity
) : DrawerLayout.DrawerListener {

    override fun onDrawerClosed(drawerView: View) {

        when (drawerView.id) {
            R.id.drawerLeft -> {
                toggle.onDrawerClosed(drawerView)
                // run the action deferred until the drawer closed
                activity.pendingDrawerAction?.run()
                // Cleared after running so that a later close of the left drawer does not repeat
                // the action.
                activity.pendingDrawerAction = null
            }

            R.id.drawerRight -> {
                activity.poiLegend?.updateGroupExpansion()
            }
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        // Open events arriving while the activity is finishing are ignored, so no fragment call or
        // listener registration happens.
        if (activity.isFinishing) {
            return
        }
        when (drawerView.id) {
            R.id.drawerLeft -> {
                toggle.onDrawerOpened(drawerView)
                activity.getNavigationDrawerFragment()?.onDrawerOpened()
            }
            R.id.drawerRight -> {
                val legend = activity.poiLegend ?: return
                // The legend is registered with the waypoint, route and track stores only on the
                // first open, which prevents duplicate listeners.
                if (!activity.legendListenersAdded) {
                    activity.wayPointRepository.addListener(legend)
                    activity.getRouteDatabase().addListener(legend)
                    activity.trackDatabase.addListener(legend)
                    activity.legendListenersAdded = true
                }
                legend.updateBottomBar()
            }
        }
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Only the left drawer's slide reaches the toggle.
        if (drawerView.id != R.id.drawerLeft) return
        toggle.onDrawerSlide(drawerView, slideOffset)
    }

    override fun onDrawerStateChanged(newState: Int) {
        // State changes carry no drawer view, so they are forwarded for both drawers.
        toggle.onDrawerStateChanged(newState)
    }
}
