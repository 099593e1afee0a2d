package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import app.route.list.BaseListViewModel
import app.route.list.RouteListViewModel2
import com.miberen.mapapp.TrackDetailsFragmentActivity
import app.db.TrackDatabase

/**
 * The stored tracks, by folder: the track sibling of [RouteListActivity] (its view model is
 * [RouteListViewModel2], which lists track infos).
 */
class TrackListActivity : AbstractWaypointListActivity() {

    private val trackViewModel: RouteListViewModel2 by viewModels()

    override val dbItemType: Int
        get() = 2

    override val viewModel: BaseListViewModel<*>
        get() = trackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showViewModelItems(trackViewModel, "trackListSortOrder") { it.description }
    }

    override fun onResume() {
        super.onResume()
        trackViewModel.refresh()
    }

    override fun onPause() {
        super.onPause()
        saveSortPreference("trackListSortOrder")
    }

    /** Open the track's details (the list's "Open" action and a tap on a track row). */
    override fun selectItem(itemId: Long) {
        trackViewModel.getItem(itemId)?.let {
            startActivity(Intent(this, TrackDetailsFragmentActivity::class.java).putExtra("trackId", it.getId()))
        }
    }

    /** Show the selected tracks on the map. */
    override fun reloadItems() {
        showOnMap(trackViewModel.selectedItemIds().toLongArray())
    }

    private fun showOnMap(ids: LongArray) {
        TrackDatabase.showTracks(this, ids)
    }
}
