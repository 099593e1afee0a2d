/*
 * Lists the most recent search results in an expandable list where rows can be checked, and hands
 * the checked results to the map. onCreate loads the results and an optional location from the
 * arguments, and onCreateView inflates the views and keeps the inflater. onActivityCreated then
 * builds the adapter from both, so that order is required. Each child click toggles a row's check
 * state and updates a contextual action bar whose single item shows the checked results, either as
 * waypoints in a multi-pane layout or in a new map activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

import app.db.SearchManager
import app.geo.AddressResolver
import app.util.UnitFormatter

import com.miberen.mapapp.search.SearchResult

/**
 * Fragment showing search results.
 */
open class SearchResultsFragment : Fragment(), ExpandableListView.OnChildClickListener {

    private var location: Location? = null
    /**
     * Result groups from the last search, or from the previous one when there is no last search;
     * this stays null when neither exists, and then no adapter is set.
     */
    private var groups: ArrayList<Any>? = null

    private lateinit var coordStringProvider: CoordStringProvider

    private lateinit var rootView: RelativeLayout

    private lateinit var listView: ExpandableListView

    private lateinit var adapter: SearchResultAdapter2
    private lateinit var locContainer: View
    private lateinit var locLabel: TextView
    private lateinit var tvLoc: TextView
    private lateinit var inflater: LayoutInflater
    private lateinit var buttonBar: LinearLayout

    private var actionMode: ActionMode? = null
    private var multiPane = false

    /**
     * The sparse check-state array can keep entries for rows that were unchecked again, so only
     * entries whose value is true are taken, and each checked flat position is mapped back to its
     * list item.
     */
    private fun getCheckedResults(): ArrayList<SearchResult> {
        val checkedSearchResults = ArrayList<SearchResult>()
        val checkeditems = listView.checkedItemPositions
        val cnt = checkeditems.size()
        for (i in 0 until cnt) {
            if (checkeditems.valueAt(i)) {
                val idx = checkeditems.keyAt(i)
                val sr = listView.getItemAtPosition(idx)
                checkedSearchResults.add(sr as SearchResult)
            }
        }
        return checkedSearchResults
    }

    /**
     * Check state is kept per flat list position, which counts group headers too, so child 0 of
     * group 1, after an expanded group 0 with two children, maps to flat position 4.
     */
    private fun getFlatPosition(groupPos: Int, childPos: Int): Int {
        val pos = ExpandableListView.getPackedPositionForChild(groupPos, childPos)
        return listView.getFlatListPosition(pos)
    }

    private fun showResults(results: ArrayList<SearchResult>?) {
        // An empty selection does nothing, so no map activity is started with an empty list.
        if (results == null || results.size == 0) return

        val ctx = activity
        // In multi-pane mode the results go to the hosting activity one by one, skipping any that
        // AppHelper turns into no waypoint; otherwise they travel as a parcelable list extra to
        // this app's map activity class.
        if (multiPane && ctx is WayPointSelectionListener) {
            results.forEach { sr -> AppHelper.toWayPoint(ctx, sr)?.let { ctx.onWayPointSelected(it) } }
        } else {
            val specifics = MapAppSpecificsProvider.get(ctx)
            val i = Intent(ctx, specifics.getMapActivityClass())
            i.action = Intent.ACTION_VIEW
            i.putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            i.putParcelableArrayListExtra("searchResults", results)
            startActivity(i)
        }
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val checkedSearchResults = getCheckedResults()
            if (checkedSearchResults.size == 0) return false
            val id = item.itemId
            // Item id 1 is the show-in-map entry added in onCreateActionMode; clicks with nothing
            // checked are not handled.
            return if (id == 1) {
                showResults(checkedSearchResults); true
            } else false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 1, 0, R.string.show_in_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {}

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }
    }

    /**
     * Starts the action mode on the first checked row and reuses it afterwards, with the checked
     * count as its title; when nothing is checked it is finished and cleared so the next check
     * starts a new one.
     */
    private fun updateActionMode() {
        val checkeditems = listView.checkedItemIds
        if (checkeditems.isNotEmpty()) {
            if (actionMode == null) {
                actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            }
            actionMode?.let {
                it.title = checkeditems.size.toString()
                it.invalidate()
            }
        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = activity
        val groups = this@SearchResultsFragment.groups
        if (ctx != null && groups != null) {
            val premium = AppHelper.isPremium(ctx.application)
            adapter = SearchResultAdapter2(ctx, inflater, groups, coordStringProvider, premium)
            listView.setAdapter(adapter)
            listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            // Every group starts expanded, so all results are visible without tapping headers.
            for (i in groups.indices) {
                listView.expandGroup(i)
            }
            location?.let { loc ->
                if (loc.hasAccuracy()) {
                    locLabel.text = "${getString(R.string.fmt_prec, UnitFormatter.formatTolerance(loc.accuracy, null))}:"
                }
                val reqCtx = requireContext()
                // A non-blank resolved address is shown; otherwise the location's coordinates,
                // formatted with a space separator, are shown. In either case the location block
                // becomes visible.
                AddressResolver.resolve(reqCtx, loc.latitude, loc.longitude) { address: String? ->
                    var addrStr = address
                    if (addrStr == null || addrStr.isBlank()) {
                        addrStr = coordStringProvider.formatLocationWithContext(reqCtx, loc, " ")
                    }
                    tvLoc.text = addrStr
                    locContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val pos = getFlatPosition(groupPosition, childPosition)
        // Toggles the clicked child's check state itself and returns false, so the click is not
        // reported as handled.
        listView.setItemChecked(pos, !listView.isItemChecked(pos))
        updateActionMode()
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            location = it.getParcelable("loc.prc")
        }

        val ctx = requireContext()
        val searchManager = SearchManager.getInstance(ctx)
        groups = (searchManager.lastSearch ?: searchManager.previousSearch)?.getResults()?.let { ArrayList<Any>(it) }
        coordStringProvider = CoordinateFormatFactory.getFormatter(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_search_results, container, false) as RelativeLayout
        listView = rootView.findViewById(android.R.id.list)
        listView.let {
            it.setOnChildClickListener(this@SearchResultsFragment)
            it.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            it.setEmptyView(rootView.findViewById(android.R.id.empty))
        }

        locContainer = rootView.findViewById(R.id.loc_container)
        locLabel = rootView.findViewById(R.id.loc_label)
        tvLoc = rootView.findViewById(R.id.loc_text)

        buttonBar = rootView.findViewById(R.id.button_bar)
        // Kept for onActivityCreated, which passes it to the adapter.
        this.inflater = inflater

        return rootView
    }
}
