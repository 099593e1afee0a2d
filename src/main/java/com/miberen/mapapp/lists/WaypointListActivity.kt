/*
 * Lists the stored waypoints through a WaypointListViewModel obtained with viewModels() and handed
 * to the AbstractWaypointListActivity base as its viewModel, with item type 0. The sort order is
 * read in onCreate and saved in onPause under one key, and onResume refreshes the model each time
 * the screen returns. Selecting a waypoint opens its details by database id, while reloadItems
 * sends every selected id to the map activity.
 */
package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import app.route.list.BaseListViewModel
import app.route.list.WaypointListViewModel
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.WaypointDetailsActivity

/**
 * The stored waypoints, by folder: the waypoint sibling of [RouteListActivity] (its view model is
 * [WaypointListViewModel]).
 */
class WaypointListActivity : AbstractWaypointListActivity() {

    private val waypointViewModel: WaypointListViewModel by viewModels()

    override val dbItemType: Int
        get() = 0

    override val viewModel: BaseListViewModel<*>
        get() = waypointViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showViewModelItems(waypointViewModel, "waypointListSortOrder") { it.getDescription() }
    }

    override fun onResume() {
        super.onResume()
        waypointViewModel.refresh()
    }

    override fun onPause() {
        super.onPause()
        // Must match the key passed to showViewModelItems in onCreate, or the saved order would
        // not be the one read back.
        saveSortPreference("waypointListSortOrder")
    }

    /** Opens the waypoint's details screen, as the waypoint list and sheets do. */
    override fun selectItem(itemId: Long) {
        // If getItem returns null for this id, nothing opens.
        waypointViewModel.getItem(itemId)?.let {
            val intent = Intent(this, WaypointDetailsActivity::class.java)
            intent.putExtra("wp.id", it.getId())
            startActivity(intent)
        }
    }

    /** Show the selected waypoints on the map. */
    override fun reloadItems() {
        showOnMap(waypointViewModel.selectedItemIds().toLongArray())
    }

    private fun showOnMap(ids: LongArray) {
        // FLAG_ACTIVITY_SINGLE_TOP makes a map activity already on top of the stack receive this
        // intent instead of a new instance being started.
        val intent = Intent(this, MapAppSpecificsProvider.get(this).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
        intent.putExtra("wps_ids", ids)
        startActivity(intent)
    }
}
