/*
 * Lets the user pick a keyword group and lists the places near a location for it.
 * showSearchGroupsDialog reads the groups from KeywordIndex, sorts them by key and shows each
 * group's keywords. The choice calls searchNearby, which runs OsmNearbySearch on the IO dispatcher
 * in the activity's lifecycle scope. Back on the main thread it measures each hit's distance,
 * numbers the hits nearest first and hands them to SearchManager. It then replaces the bottom
 * sheet's content with a SearchResultsFragment. When there are no groups or no hits, the user gets
 * a toast instead.
 */
package app.geo

import android.location.Location
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.db.SearchManager
import app.search.KeywordIndex
import app.search.OsmNearbySearch
import com.miberen.mapapp.CategorizedSearchResults
import com.miberen.mapapp.R
import com.miberen.mapapp.SearchFieldBinder
import com.miberen.mapapp.SearchResultsFragment
import com.miberen.mapapp.TileMapActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The nearby search the search-result sheet's "Search nearby" opens: a dialog of the search groups
 * ([KeywordIndex]: group key, its keywords); the chosen group is searched around the location with
 * [OsmNearbySearch] and the hits are listed like a place search's (SearchResultsFragment, category "Nearby").
 */
object GroupDialogLauncher {

    /** [requestCode]: the caller's id for the dialog (the sheet passes 2317); the choice is handled here. */
    fun showSearchGroupsDialog(activity: TileMapActivity, @Suppress("UNUSED_PARAMETER") requestCode: Int, location: Location) {
        // Sorting fixes the order, so the clicked item's `which` index maps back to the same entry
        // of groups.
        val groups = KeywordIndex.getOrCreate(activity.applicationContext).keywordMap.entries.sortedBy { it.key }
        if (groups.isEmpty()) {
            Toast.makeText(activity, R.string.nearby_nothing_found, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.sheet_search_nearby)
            .setItems(groups.map { it.value.joinToString(", ") }.toTypedArray()) { _, which ->
                searchNearby(activity, groups[which].key, location)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The visible bounds are read once before the coroutine starts, so the search uses the map
     * view as it was when the group was chosen.
     */
    private fun searchNearby(activity: TileMapActivity, term: String, location: Location) {
        val bounds = activity.getMapView().getVisibleBoundingBox()
        activity.lifecycleScope.launch {
            val hits = withContext(Dispatchers.IO) { OsmNearbySearch().searchNear(activity, term, bounds, location) }.orEmpty()
            // Committing a fragment transaction after the state is saved would throw, so results
            // are dropped when the activity is finishing or has saved its state.
            if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return@launch
            if (hits.isEmpty()) {
                Toast.makeText(activity, R.string.nearby_nothing_found, Toast.LENGTH_LONG).show()
                return@launch
            }
            val nearby = CategorizedSearchResults("Nearby")
            hits.forEach { sr ->
                val d = FloatArray(1)
                // distanceBetween writes the distance in metres into d[0].
                Location.distanceBetween(location.latitude, location.longitude, sr.latitude, sr.longitude, d)
                sr.distance = d[0]
            }
            nearby.results.addAll(hits.sortedBy { it.distance })
            // Indexes are 1-based in distance order, so the nearest hit gets 1.
            nearby.results.forEachIndexed { i, sr -> sr.index = i + 1 }
            // The category's score is the nearest hit's distance; results is not empty here
            // because the empty case returned above.
            nearby.score = nearby.results.first().distance
            SearchManager.getInstance(activity).listResults(term, location, arrayListOf(nearby))
            val list = SearchResultsFragment().apply { arguments = Bundle().apply { putParcelable("loc.prc", location) } }
            val fm = activity.supportFragmentManager
            // Popping up to and including the previous results entry keeps a single result list on
            // the back stack; the new one is pushed under the same tag.
            fm.popBackStack(SearchFieldBinder.SEARCH_RESULTS, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fm.beginTransaction().replace(R.id.bottom_sheet_container, list, SearchFieldBinder.SEARCH_RESULTS)
                .addToBackStack(SearchFieldBinder.SEARCH_RESULTS).commit()
        }
    }
}
