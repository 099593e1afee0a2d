/*
 * Shows a list of routes in a RecyclerView, backed by RouteListViewModel, which holds the items,
 * sort order, selection and action-mode title. onCreate restores the saved sort order and then
 * observes two view model streams. Each new item list rebuilds the adapter through applyRouteList
 * and populateRouteList. A non-null title starts or renames the contextual action mode, and a null
 * title ends it. Action-mode items open the map, continue tracking, or show a dialog whose
 * checkbox result flags a route, and onPause writes the sort order back under the key onCreate
 * reads.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.PendingActions
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.TrackingController
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.dialogs.EnterMultiTextDialogFragment
import app.dialogs.RouteDialogFragment
import app.route.list.BaseListViewModel
import app.route.list.RouteListViewModel
import app.route.list.SortOrder
import app.route2.RouteDialogs
import app.route.RouteInfo
import app.tiles.ThumbnailCache
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.Measure
import app.util.UnitFormatter
import app.util.setStringOrHide

/**
 * Implements the multi-text and checkbox dialog listeners so that those dialogs' results are
 * delivered back to this activity.
 */
class RouteListActivity : AbstractWaypointListActivity(), EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    RouteDialogFragment.CheckboxListener {

    /**
     * viewModels() ties the view model to this activity, so it survives configuration changes; the
     * base class reaches the same instance through viewModel.
     */
    private val routeViewModel: RouteListViewModel by viewModels()

    override val dbItemType: Int
        get() = 3

    override val viewModel: BaseListViewModel<*>
        get() = routeViewModel

    /**
     * The route id arrives in the passthrough bundle that showRouteDialog stores. A null bundle is
     * ignored. actionCode is not checked, so any checkbox result carrying such a bundle sets the
     * flag. If "routeId" is absent, Bundle.getLong yields 0.
     */
    override fun onCheckboxResult(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        passthroughBundle?.also { bundle ->
            val routeId = bundle.getLong("routeId")
            routeViewModel.setFlag(routeId, checkBoxState)
        }
    }

    /**
     * Opens the map activity as single-top and passes every currently selected id as a long array.
     * handleTrackingAction calls this just before finishing.
     */
    override fun reloadItems() {
        val intent = Intent(this, MapAppSpecificsProvider.get(this).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", routeViewModel.selectedIds().toLongArray())
        startActivity(intent)
    }

    /**
     * getItem returns null for an id it does not know, and then no dialog is shown.
     */
    override fun selectItem(itemId: Long) {
        val route = routeViewModel.getItem(itemId) as RouteInfo?
        if (route != null) {
            DialogHelper.showDialogSafely(this, RouteDialogs.createRouteDialog(this, route, 4))
        }
    }

    /**
     * Only action code 4 is handled. values must hold at least two entries, read as name then
     * description. A result without "ret.itemId" is dropped.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        when (actionCode) {
            4 -> {
                if (extra.containsKey("ret.itemId")) {
                    val itemId = extra.getLong("ret.itemId")
                    routeViewModel.updateNameAndDescription(itemId, values[0], values[1])
                }
            }
        }
    }

    /**
     * viewModel is routeViewModel, so the move applies to the route selection it holds.
     */
    override fun moveToFolder(folderId: Long) {
        viewModel.reparent(folderId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null result means nothing was saved yet, so the view model keeps its default order.
        // The key must match the one written in onPause.
        val order = loadSortPreference("routeListSortOrder")
        if (order != null) {
            routeViewModel.setSortOrder(order)
        }

        // orEmpty turns a null emission into an empty list, which clears the screen instead of
        // failing the cast inside the adapter.
        routeViewModel.getItems().observe(this) { routes ->
            applyRouteList(routes.orEmpty())
        }

        routeViewModel.getActionModeTitle().observe(this) { title ->
            updateActionModeTitle(title)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Adds a length entry to the sort submenu built by the base class. Its id, 135, is the one
        // handled in onOptionsItemSelected.
        subMenuOrderBy.add(0, 135, 0, R.string.length)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Any other id falls through to the base class, which handles the shared sort options.
            135 -> {
                routeViewModel.setSortOrder(SortOrder.RouteLength)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // The sort order is stored as its enum ordinal, so reordering SortOrder's constants would
        // change which order a saved value restores.
        val sp = getPreferences(MODE_PRIVATE)
        val ed = sp.edit()
        ed?.let {
            it.putInt("routeListSortOrder", routeViewModel.sortOrder().ordinal)
            it.apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // This runs again after every list change because applyRouteList calls
        // invalidateOptionsMenu, so item 133 hides as soon as the list becomes empty.
        menu.findItem(133).isVisible = routeViewModel.hasItems()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made on other screens, such as the details
        // or map activity.
        routeViewModel.refresh()
    }

    /**
     * A fresh adapter is built for every list emission. The scroll position is saved before the
     * swap and restored after it, so replacing the adapter does not jump back to the top.
     */
    private fun populateRouteList(routeInfos: List<RouteInfo>) {
        val selectionListener = object : SelectableListAdapter.SelectionListener {
            override fun isSelectable(clickedItem: Any?): Boolean {
                return canSelectItem(clickedItem as RouteInfo)
            }

            override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: Any?) {
                notifySelectionChanged(checkedIDs, clickedItem as RouteInfo?)
            }

            // A visible route is handed to the view model. Any other route opens the details
            // activity with a one-element id array. An id the view model no longer knows does
            // nothing.
            override fun onItemTapped(id: Long) {
                (routeViewModel.getItem(id) as RouteInfo?)?.also { route ->
                    if (route.isVisible()) {
                        routeViewModel.setHolderItem(route)
                    } else {
                        Intent(this@RouteListActivity, P2PRouteDetailsFragmentActivity::class.java).also { intent ->
                            intent.putExtra("routeIds", longArrayOf(route.id))
                            startActivity(intent)
                        }
                    }
                }
            }

            fun canSelectItem(clickedItem: RouteInfo): Boolean {
                return false
            }

            // invalidate makes onPrepareActionMode run again, so the menu state follows the new
            // selection count.
            fun notifySelectionChanged(checkedIDs: Set<Long>, clickedItem: RouteInfo?) {
                routeViewModel.updateSelection(checkedIDs, clickedItem)
                actionMode?.invalidate()
            }
        }

        saveScrollPosition()
        recyclerView.adapter = RouteListAdapter(
            this,
            routeInfos,
            selectionListener,
            routeViewModel.getHighlightIds()
        ).apply {
            // A long click switches into selection mode. With multi-select off, only one row can
            // be checked at a time.
            setSelectionMode(SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode)
            setMultiSelect(false)
        }
        scrollToSavedPosition()
    }

    /**
     * Copies the routes into a mutable list for the base adapter. Thumbnails load asynchronously
     * through thumbnailLoader.
     */
    private class RouteListAdapter(
        ctx: Context,
        routeInfos: List<RouteInfo>,
        selectionChangeListener: SelectableListAdapter.SelectionListener,
        highlightIds: Set<Long>?
    ) : SelectableListAdapter(ctx, routeInfos.toMutableList(), selectionChangeListener, highlightIds) {

        private val distanceFormat = Measure()
        /**
         * When a thumbnail finishes loading, only its row is refreshed if the position is known;
         * otherwise the whole list is refreshed. A failed load leaves the rows unchanged.
         */
        private val thumbnailLoader = ThumbnailCache(ctx) { success, position ->
            if (success) {
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val root = inflater.inflate(ResourceIdTable.routeListItem, parent, false)
            return RouteViewHolder(root)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindRouteViewHolder(holder as RouteViewHolder, position)
        }

        /**
         * Binds one of two layouts. A visible route gets a fixed icon and a fixed label and hides
         * its length and details. Any other route shows a cached thumbnail, its start date in
         * lengthView, its notes in dateView, and its total distance in countView. The "dist" extra
         * must be a Double, or the cast fails.
         */
        fun bindRouteViewHolder(rvh: RouteViewHolder, position: Int) {
            val route = items[position] as RouteInfo

            rvh.nameView.text = route.getName()

            if (route.isVisible()) {
                rvh.thumbnailView.imageView.setImageDrawable(ContextCompat.getDrawable(ctx, DrawableRes.visibleRoute))
                rvh.thumbnailView.visibility = View.VISIBLE
                rvh.lengthView.visibility = View.GONE
                rvh.dateView.setText(R.string.about_this_device_gps_label)
                rvh.dateView.visibility = View.VISIBLE
                rvh.detailsContainer.visibility = View.GONE
            } else {
                // Passes the position so the load callback can refresh just this row. A null
                // result means no bitmap is cached yet, and the thumbnail stays hidden until that
                // refresh.
                val thumb = thumbnailLoader.getThumbnail(ctx, route.id, rvh.thumbnailView.imageView, position)
                rvh.thumbnailView.visibility = if (thumb != null) {
                    rvh.thumbnailView.setImageBitmap(thumb)
                    View.VISIBLE
                } else {
                    View.GONE
                }

                rvh.lengthView.text = DateFormatter.formatDate(route.startTime)
                rvh.lengthView.visibility = View.VISIBLE

                // setStringOrHide is used so that a route without notes does not leave an empty
                // line in the row.
                rvh.dateView.setStringOrHide(route.notes)

                rvh.detailsContainer.visibility = View.VISIBLE
                rvh.countView.text = ctx.getString(
                    R.string.route2_waypoint_cnt,
                    UnitFormatter.formatDistance(route.distance, distanceFormat).formatWithValue(ctx)
                )
                rvh.pointsView.visibility = View.GONE

                if (route.hasExtra("dist")) {
                    rvh.distanceView.text =
                        UnitFormatter.formatDistance(route.getExtra("dist") as Double, distanceFormat)
                            .formatWithValue(ctx)
                    rvh.distanceView.visibility = View.VISIBLE
                } else {
                    rvh.distanceView.visibility = View.GONE
                }
            }

            // Runs after the content is bound, so the checked state and highlight override
            // whatever the branches above set. The thumbnail is passed in as the selection target.
            bindSelection(rvh, route.id, position, rvh.thumbnailView)
        }
    }

    /**
     * Looks up every child view once per holder, so binding does no lookups. onCheckedChanged sets
     * isSelected on the text views so that their selected-state styling follows the check. The
     * thumbnail is not included; its state comes from bindSelection.
     */
    private class RouteViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val thumbnailView: SelectableImageView = itemView.findViewById(R.id.idOrMissing_thumb)
        val lengthView: TextView = itemView.findViewById(R.id.idOrMissing_length)
        val nameView: TextView = itemView.findViewById(R.id.idOrMissing_name)
        val dateView: TextView = itemView.findViewById(R.id.idOrMissing_date)
        val detailsContainer: View = itemView.findViewById(R.id.idOrMissing_details_container)
        val countView: TextView = itemView.findViewById(R.id.idOrMissing_cnt)
        val pointsView: TextView = itemView.findViewById(R.id.idOrMissing_pnts)
        val distanceView: TextView = itemView.findViewById(R.id.idOrMissing_dist)

        override fun onCheckedChanged(checked: Boolean) {
            lengthView.isSelected = checked
            nameView.isSelected = checked
            dateView.isSelected = checked
            countView.isSelected = checked
            pointsView.isSelected = checked
            distanceView.isSelected = checked
        }

    }

    private fun applyRouteList(list: List<RouteInfo>) {
        // Invalidates the menu before the list is rebuilt, so that item 133's visibility is
        // checked against the new list.
        invalidateOptionsMenu()
        populateRouteList(list)
    }

    /**
     * The action mode is created once and then only renamed. A null title finishes it and clears
     * the reference, so the next non-null title starts a fresh one.
     */
    private fun updateActionModeTitle(title: String?) {
        if (title != null) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(RouteActionModeCallback())
            }
            actionMode?.title = title
        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    private inner class RouteActionModeCallback(title: String? = null) :
        ListSelectionActionModeCallback(this@RouteListActivity, recyclerView, title) {
        private val menuActions: MutableMap<Int, Any> = HashMap()

        private val actionMenuItems = listOf(
            MenuEntry(202, R.string.show_on_map),
        )

        override val items: List<MenuEntry>
            get() = actionMenuItems

        /**
         * Items 200 and 204 are shown, and item 202 is enabled, only when exactly one route is
         * selected, because their handlers act on the first selected id. For example, with two
         * routes selected, 200 and 204 are hidden and 202 is disabled.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            val itemCount = this@RouteListActivity.viewModel.selectedIds().size
            val isOneSelected = itemCount == 1

            menu.findItem(200)?.isVisible = isOneSelected
            menu.findItem(202)?.isEnabled = isOneSelected
            menu.findItem(204)?.isVisible = isOneSelected

            return super.onPrepareActionMode(actionMode, menu)
        }

        /**
         * The tracking submenu offers two variants, 200 and 201, which differ only in the
         * createRecords flag passed to handleTrackingAction. Item 204 uses order 7, which places
         * it after them.
         */
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)

            val ctx = this@RouteListActivity

            val miTr = menu.addSubMenu(R.string.tracking)
            miTr.add(0, 200, 1, R.string.continue_tracking).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            miTr.add(0, 201, 1, R.string.continue_tracking_records).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 204, 7, R.string.map_edit_move_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            val listActions = MapAppSpecificsProvider.get(ctx).getExtraMenuItems(ctx)
            if (listActions != null) {
                val iterator = listActions.iterator()
                if (iterator.hasNext()) {
                    checkNotNull(iterator.next())
                    throw NullPointerException()
                }
            }

            return true
        }

        /**
         * Each handler uses only the first selected id. With an empty selection, the click is
         * still consumed but nothing happens. Ids not handled here fall through to the base
         * callback.
         */
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                200 -> {
                    handleTrackingAction(false)
                    return true
                }
                201 -> {
                    handleTrackingAction(true)
                    return true
                }
                202 -> {
                    // Unlike reloadItems, this sends a single route id and a different
                    // "com.miberen.view.what" value to the map activity.
                    routeViewModel.selectedIds().firstOrNull()?.also { routId ->
                        val context: Context = this@RouteListActivity
                        val intent = Intent(context, MapAppSpecificsProvider.get(context).getMapActivityClass())
                        intent.action = Intent.ACTION_VIEW
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("com.miberen.view.what", "com.miberen.edit.route")
                        intent.putExtra("routeIds", longArrayOf(routId))
                        context.startActivity(intent)
                    }
                    return true
                }
                204 -> {
                    routeViewModel.selectedIds().firstOrNull()?.also { showFolderPicker(it) }
                    return true
                }
                else -> {
                    if (menuActions.containsKey(menuItem.itemId)) {
                        checkNotNull(menuActions[menuItem.itemId])
                        return true
                    }
                }
            }

            return super.onActionItemClicked(actionMode, menuItem)
        }

        /**
         * Nothing happens unless the tracker has a bound service. On success, the payload is
         * stored as a pending action, reloadItems opens the map with the selection, and this list
         * finishes. A failed result leaves the screen as it is.
         */
        private fun handleTrackingAction(createRecords: Boolean) {
            this@RouteListActivity.routeViewModel.selectedIds().firstOrNull()?.also { routeId ->
                val activity = this@RouteListActivity
                activity.tracker?.boundService?.also { binder ->
                    TrackingController.continueRouteTracking(activity, binder, createRecords, routeId) { result ->
                        if (result.isSuccess) {
                            PendingActions.setPending(result.payload)
                            activity.reloadItems()
                            activity.finish()
                        }
                    }
                }
            }
        }

        private fun showFolderPicker(routeId: Long) {
            // The last route is loaded through a callback first, so the dialog can name that route
            // in its message.
            routeViewModel.loadLastRoute { lastRoute ->
                showRouteDialog(this@RouteListActivity, routeId, lastRoute)
            }
        }

        /**
         * The dialog message names the last route, or inserts an empty name if there is none. The
         * route id goes into the passthrough bundle, which comes back with the checkbox state in
         * onCheckboxResult.
         */
        private fun showRouteDialog(
            ctx: RouteListActivity,
            routId: Long,
            lastRoute: RouteInfo?
        ) {
            val dlg = RouteDialogFragment()
            val b = Bundle()
            val txt = ctx.getString(
                R.string.keep_lastpoint_and_append,
                lastRoute?.getName() ?: ""
            )
            b.putString("msg", txt)
            b.putString("bt.pos.txt", ctx.getString(android.R.string.copy))
            b.putString("cb.text", ctx.getString(R.string.create_new_route))
            val ptb = Bundle()
            ptb.putLong("routeId", routId)
            b.putBundle("com.miberen.mapapp.ptbundle", ptb)
            dlg.arguments = b

            DialogHelper.showDialogSafely(ctx, dlg)
        }
    }

    companion object
}
