package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.db.WayPointRepository
import app.dialogs.MapTagsFragment
import app.util.DialogHelper
import app.util.HtmlHelper
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.search.SearchResult

/**
 * Adapter for results from the search manager.
 *
 * @param fragAct the hosting activity.
 * @param inflater the layout inflater.
 * @param searchResults array for the categorized search results.
 * @param coordStringProvider the instance to get the coordinates a string.
 * @param unlimited if true the amount of waypoints that will get stored as favorites does not
 * matter, if it is false then only 10 favorites will be possible.
 */
class SearchResultAdapter2(
    private val fragAct: FragmentActivity,
    private val inflater: LayoutInflater,
    private val searchResults: ArrayList<Any>,
    private val coordStringProvider: CoordStringProvider,
    private val unlimited: Boolean
) : BaseExpandableListAdapter(), View.OnClickListener {

    /**
     * Store the favorites for the locations
     */
    private val favoriteStore: WayPointRepository = WayPointRepository.getOrCreate(fragAct)

    /**
     * Results that were added as favorites
     */
    private var selectedResults = ArrayList<Any>()

    /**
     * Stored waypoint IDs of the added results, used for the deletion.
     */
    private var savedIds = HashMap<Any, Any?>()

    /**
     * Reused instance for converting meter to readable string.
     */
    private val distanceFormatter = Measure()

    /**
     * This caches the row's view lookups. Every field is assigned when a row is inflated, before
     * the holder is stored as the view tag.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvMore: TextView
    }

    /**
     * Show the string map from the given search result.
     */
    private fun showStringMapDialog(result: SearchResult) {
        val df = MapTagsFragment()
        val args = Bundle()
        args.putSerializable("stringMap", result.stringMap)
        df.arguments = args
        DialogHelper.showDialogSafely(fragAct, df)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        // Every entry in searchResults is expected to be a CategorizedSearchResults. Any other
        // type makes this cast throw.
        return (searchResults[groupPosition] as CategorizedSearchResults).results[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return (searchResults[groupPosition] as CategorizedSearchResults).results[childPosition].id
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        val view: View
        val h: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.search_result_child_row, parent, false)
            h = ViewHolder()
            h.tvLabel = view.findViewById(R.id.TextView01)
            h.tvDesc = view.findViewById(R.id.desc)
            h.tvDetails = view.findViewById(R.id.search_result_details)
            h.tvCoords = view.findViewById(R.id.coords)
            h.tvProvider = view.findViewById(R.id.provider)
            h.tvDistance = view.findViewById(R.id.distance)
            h.btFavorite = view.findViewById(R.id.favorite)
            h.tvMore = view.findViewById(R.id.more)

            // The listener is attached once per inflated row. The current result reaches onClick
            // through the button tag, so recycled rows act on the right result.
            h.btFavorite.setOnClickListener(this)
            view.tag = h
        } else {
            view = convertView
            h = view.tag as ViewHolder
        }

        val result = getChild(groupPosition, childPosition)

        h.tvLabel.text = result.label

        h.tvCoords.text = coordStringProvider.formatCoordinatesWithContext(fragAct, result.lat, result.lon, " ")

        // the description isn't available in any result. If it is set to a blank String it is counted as 'not available'.
        // Since the text view containing the description is only providing some standard margin to look nicer
        // between text views it should also be gone. So after the description is added the visibility of the view
        // containing it gets changed.

        val description = result.description
        // A null or whitespace-only description counts as absent.
        val hasDescription = description != null && !description.isBlank()
        h.tvDesc.visibility = if (hasDescription) View.VISIBLE else View.GONE
        if (hasDescription) h.tvDesc.text = description

        val provider = result.provider
        if (provider.isBlank()) {
            h.tvProvider.visibility = View.GONE
        } else {
            h.tvProvider.text = provider
            h.tvProvider.visibility = View.VISIBLE
        }

        h.btFavorite.tag = result
        // Only type 0 results can be added as favorites. Since rows are recycled, the enabled
        // state is set again on every bind.
        h.btFavorite.isEnabled =
            result.type == 0 && !selectedResults.contains(result)

        if (result.hasDistance) {
            val sb = StringBuilder(fragAct.getString(R.string.distance)).append(": ")
            sb.append(UnitFormatter.formatDistance(result.distance.toDouble(), distanceFormatter).formatWithValue(fragAct))
            h.tvDistance.text = sb.toString()
            h.tvDistance.visibility = View.VISIBLE
        } else {
            h.tvDistance.visibility = View.GONE
        }

        val details = result.details
        if (details.isNullOrBlank()) {
            h.tvDetails.visibility = View.GONE
        } else {
            h.tvDetails.text = HtmlHelper.run { details.fromHtml() }
            h.tvDetails.visibility = View.VISIBLE
        }

        // Each optional field sets its visibility on both branches, because a recycled row keeps
        // whatever state its previous result left.
        if (result.stringMap.isNotEmpty()) {
            h.tvMore.visibility = View.VISIBLE
            // The listener is replaced on every bind, so a recycled row opens the map of the
            // result it now shows.
            h.tvMore.setOnClickListener { showStringMapDialog(result) }
        } else {
            h.tvMore.visibility = View.GONE
        }

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return (searchResults[groupPosition] as CategorizedSearchResults).results.size
    }

    override fun getGroup(groupPosition: Int): CategorizedSearchResults {
        return searchResults[groupPosition] as CategorizedSearchResults
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = inflater.inflate(R.layout.search_result_group_row, parent, false)
        val tv = view.findViewById<TextView>(R.id.TextView02)
        val result = searchResults[groupPosition] as CategorizedSearchResults
        tv.text = result.getLocalizedCategory(fragAct)
        return view
    }

    /**
     * Child ids come from each result's id and group ids from their position, which is what this
     * claim relies on.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun onClick(view: View?) {
        val appCtx = fragAct.applicationContext

        // The tag is the SearchResult assigned to the favorite button when the row was bound.
        val result = view!!.tag as SearchResult
        if (!selectedResults.contains(result)) {
            // The limit counts all stored waypoints, not only those added here. With 10 already
            // stored, the 11th add shows the prompt and stores nothing.
            if (!unlimited && favoriteStore.countWayPoints() >= 10L) {
                AppHelper.showRatePromptTen(fragAct)
                return
            }

            selectedResults.add(result)
            // The returned id is kept so the same waypoint can be deleted when the button is
            // pressed again.
            val id = favoriteStore.insertWayPoint(AppHelper.toWayPoint(appCtx, result)!!, true)
            savedIds[result] = id
            val mText = appCtx.getString(R.string.msg_xy_added, result.label)
            Toast.makeText(appCtx, mText, Toast.LENGTH_SHORT).show()
            view.isEnabled = false
        } else {
            selectedResults.remove(result)
            // Only results added through this adapter instance reach this branch, so an id was
            // saved for them when they were added.
            val deletionId = savedIds[result] as Long
            favoriteStore.deleteWayPoint(deletionId)
            val mText = appCtx.getString(R.string.msg_xy_removed, view.tag)
            Toast.makeText(appCtx, mText, Toast.LENGTH_SHORT).show()
            view.isEnabled = true
        }
    }

    override fun getGroupId(groupPosition: Int): Long {
        // For example, group position 2 gets id 1002.
        return 1000 + groupPosition.toLong()
    }
}
