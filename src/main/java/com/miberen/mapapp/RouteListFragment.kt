/*
 * Shows the routes of one folder in a list and lets the user act on the selected routes. Each load
 * goes through loader 0, restarted with a bundle holding "ob" (sort order), and optionally "wc"
 * and "wa" (where clause and its arguments); onLoadFinished adds distances from the last location,
 * fills the adapter and reapplies the sort order. A long click opens RouteActionModeCallback,
 * whose items start map, editor, details or export screens, or show dialogs. Dialog results come
 * back through onActivityResult, onMultiTextResult and onItemActionConfirmed. Database writes run
 * on the IO dispatcher, and the list is refreshed on the main thread afterwards. onCreate sets
 * routeMan and onActivityCreated sets adapter and loaderMan, so these callbacks must run before
 * any load or refresh.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.route.RouteInstructionsListFragmentActivity
import com.miberen.mapapp.ui.P2PRouteListAdapter
import com.miberen.mapapp.wizard.GeoImportLauncher
import app.db.RouteDatabase
import app.dialogs.ChoiceHost
import app.dialogs.EnterMultiTextDialogFragment
import app.dialogs.ItemSelectionHost
import app.dialogs.RouteDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.route2.RouteDialogs
import com.miberen.mapapp.R.string as StringRes
import app.route.RouteInfo
import app.util.AppLog
import app.util.DialogHelper

/**
 * Item list for routes.
 *
 */
open class RouteListFragment : FolderListFragment(ResourceIds.routeListLayout),
    LoaderManager.LoaderCallbacks<ArrayList<RouteInfo>>,
    ChoiceHost.ChoiceListener, ItemSelectionHost.ItemSelectionListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener {

    /**
     * Set in onCreate. Every query, update and folder creation here goes through it, so using it
     * earlier throws an uninitialized-property exception.
     */
    internal lateinit var routeMan: RouteDatabase

    /**
     * Created in onActivityCreated. The loader callbacks, reload and the sort menu handlers all
     * use it, so they depend on that step having completed.
     */
    private lateinit var adapter: P2PRouteListAdapter

    /**
     * Rebuilt in each onResume and unbound in onPause. startRouteWithTracking returns silently
     * while it or its bound service is null, but onCreateActionMode dereferences it with !!.
     */
    private var trackingConnector: TrackingServiceConnector? = null
    /**
     * Stored by queryItems and then notified after every later load, until queryItems stores a new
     * one.
     */
    private var queryCallback: FolderListFragment.QueryCallback? = null
    private lateinit var loaderMan: LoaderManager

    /**
     * default: latest added routes on top of the list
     */
    private val defaultSortOrder: String = "_id DESC"

    /**
     * Builds the loader arguments. The where clause is added only for a real folder: folder 42
     * gives "parentId=?" with argument "42", while -1 leaves out "wc" and "wa". Loader id 0 is
     * also used by queryItems, so restarting it replaces any running search.
     */
    private fun reloadLoader() {
        val args = Bundle()
        args.putString("ob", defaultSortOrder)

        if (folderItemId != -1L) {
            args.putString("wc", "parentId=?")
            args.putStringArray("wa", arrayOf(folderItemId.toString()))
        }

        loaderMan.restartLoader(0, args, this)
    }

    /**
     * Clears checked rows first, because positions from the old list do not match the reloaded
     * one. It then restarts the loader and updates the action mode for the now empty selection.
     */
    private fun refreshList() {
        listView.clearChoices()
        reloadLoader()
        updateActionMode()
    }

    /**
     * The passed coroutine object runs its work on IO inside withContext. The refresh and the
     * toast resume on Main only after that work returns.
     */
    private fun deleteRoutes(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO, AddToRouteCacheCoroutine(this@RouteListFragment, ids))

            refreshList()
            Toast.makeText(activity, ResourceIds.routesDeleted, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Request code 2 and the routeId packed into the "ptbundle" extra are what onActivityResult
     * case 2 reads back, together with the checkbox state. An unknown id puts an empty name into
     * the message.
     */
    private fun showCopyConfirm(routeId: Long) {
        val route = routeMan.getRoute(routeId)

        val f = RouteDialogFragment()
        val args = Bundle()
        args.putInt("action", 2)
        args.putString("msg", getString(ResourceIds.copyRouteMsg, route?.getName() ?: ""))
        args.putString("bt.pos.txt", getString(android.R.string.copy))
        args.putString("cb.text", getString(ResourceIds.copyRouteOption))
        args.putBundle("com.miberen.mapapp.ptbundle", Bundle().apply { putLong("routeId", routeId) })
        f.arguments = args
        f.setTargetFragment(this@RouteListFragment, 2)
        DialogHelper.showChildDialog(this@RouteListFragment, f)
    }

    /**
     * The view.what extra selects route editing in the map activity, and the route is passed as a
     * one-element id array. SINGLE_TOP reuses the map activity if it is already on top instead of
     * stacking a new one.
     */
    private fun openRouteEditor(routeId: Long) {
        val it = Intent(activity, MapAppSpecificsProvider.get(context).getMapActivityClass())
        it.action = Intent.ACTION_VIEW
        it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        it.putExtra("com.miberen.view.what", "com.miberen.edit.route")
        it.putExtra("routeIds", longArrayOf(routeId))
        startActivity(it)
    }

    private fun openRoutePoints(routeId: Long) {
        val it = Intent(activity, RouteInstructionsListFragmentActivity::class.java)
        it.putExtra("route_id", routeId)
        startActivity(it)
    }

    /**
     * Exports all given ids in one call. exportRoute below handles a single route.
     */
    private fun exportRoutes(routeIDs: LongArray) {
        RouteDialogs.exportRoutes(requireActivity(), *routeIDs)
    }

    private fun exportRoute(routeId: Long) {
        RouteDialogs.exportRoute(requireActivity(), routeId)
    }

    private fun openRouteDetails(routeId: Long) {
        val it = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
        it.putExtra("routeIds", longArrayOf(routeId))
        startActivity(it)
    }

    /**
     * Passes every id under "routeIds" with the view-route extra, so the map activity shows all of
     * them at once.
     */
    private fun showRoutesOnMapIntent(routeIDs: LongArray) {
        if (finishOnDestroy) {
            activity
        }

        val intent = Intent(activity, MapAppSpecificsProvider.get(context).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", routeIDs)
        startActivity(intent)
    }

    /**
     * Does nothing unless the tracking service is bound. The callback acts only when the route
     * really started: it opens the map, then dismisses this fragment when finishOnDestroy is set
     * and otherwise finishes the hosting activity.
     */
    private fun startRouteWithTracking(routeId: Long) {
        val tc = trackingConnector ?: return
        val service = tc.boundService ?: return

        TrackingController.startRoute(requireActivity(), service, false, routeId) {
            if (it.started) {
                showRoutesOnMapIntent(longArrayOf(routeId))

                if (finishOnDestroy) DialogHelper.dismissFragment(this)
                else activity?.finish()
            }
        }
    }

    /**
     * Load all children of the given parent id.
     *
     * @param parentItemId The id of the parent object.
     * @return The list of children.
     */
    override fun loadChildren(parentItemId: Long): ArrayList<RouteInfo> {
        // Sorts by itemType descending, then by name.
        return routeMan.queryRoutes(
            "parentId =?",
            arrayOf(parentItemId.toString()),
            "itemType DESC, name",
            null
        )
    }

    /**
     * Distances are computed only when both a last location and data exist, and only for routes
     * whose isVisible() is false. The straight-line distance from the location to the route's
     * start point is stored as the "length" extra. Routes without a start point get no extra.
     */
    override fun onLoadFinished(loader: Loader<ArrayList<RouteInfo>>, data: ArrayList<RouteInfo>?) {
        val location = lastLocation
        if (location != null && data != null) {
            for (route in data) {
                if (!route.isVisible()) {
                    routeMan.getStartPoint(route.id)?.let { startPoint ->
                        val startLoc = Location("")
                        startLoc.latitude = startPoint.latitude
                        startLoc.longitude = startPoint.longitude
                        route.putExtra("length", lastLocation!!.distanceTo(startLoc))
                    }
                }
            }

            adapter.setLocation(lastLocation!!)
        }

        // The location label and the items are refreshed on every load, even when data is null.
        // The sort order is applied again to the new items.
        updateLocationLabel()
        adapter.setItems(data)

        setSortOrder(adapter, sortOrder)
        // Replaces the empty-list text set in onResume with the fragment's emptyTextRes, now that
        // a load has finished.
        tvEmpty.setText(emptyTextRes)

        if (null != queryCallback) {
            queryCallback!!.onQueryDone()
        }
    }

    /**
     * The args bundle from reloadLoader or queryItems is handed to the loader unchanged. The cast
     * is unchecked, so the loader must produce ArrayList<RouteInfo>.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<RouteInfo>> {
        @Suppress("UNCHECKED_CAST")
        return PendingRequestsLoader(requireContext(), args) as Loader<ArrayList<RouteInfo>>
    }

    /**
     * Drops the items so the adapter keeps no data from a loader that is being reset.
     */
    override fun onLoaderReset(loader: Loader<ArrayList<RouteInfo>>) {
        adapter.setItems(null)
    }

    /**
     * Quantity is both the plural selector and the format argument, so 3 picks the plural form and
     * shows "3".
     */
    override fun formatCount(quantity: Int): String =
        resources.getQuantityString(StyleResourceIds.routesCount, quantity, quantity)

    /**
     * Returns null rather than an empty list when no ids are given.
     */
    override fun loadItemsByIds(itemIds: LongArray): List<RouteInfo>? {
        return if (itemIds != null && itemIds.isNotEmpty()) routeMan.getRoutesByIdArray(itemIds)
        else null
    }

    override fun createActionModeCallback(): ActionMode.Callback = RouteActionModeCallback()

    /**
     * Code 120 creates a folder with the entered name and shows that name in a toast. Code 201
     * renames a route, but only when exactly one id is passed. Any other code is ignored.
     */
    override fun onItemActionConfirmed(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        when (actionCode) {
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                routeMan.createFolder(requireContext(), name)
                reload()
            }

            201 -> {
                if (null != itemIds && itemIds.size == 1) {
                    val cv = ContentValues()
                    cv.put("name", name)
                    routeMan.updateRouteValues(itemIds[0], cv)
                    reload()
                }
            }
        }
    }

    /**
     * Uses loader 0 like reloadLoader, so a search replaces the folder listing until the next
     * reloadLoader call. The callback is kept and fires in onLoadFinished.
     */
    override fun queryItems(selection: String, selectionArgs: Array<String>, queryCallback: FolderListFragment.QueryCallback?) {
        this.queryCallback = queryCallback
        val args = Bundle()
        args.putString("wc", selection)
        args.putStringArray("wa", selectionArgs)
        args.putString("ob", defaultSortOrder)
        loaderMan.restartLoader(0, args, this)
    }

    /**
     * The sort order is applied again after the base reload.
     */
    override fun reload() {
        super.reload()
        setSortOrder(adapter, sortOrder)
    }

    override fun childrenOf(folderId: Long): List<RouteInfo> {
        return loadChildren(folderId)
    }

    /**
     * Only action code 1 with at least one value is handled, and the target id comes from
     * "ret.itemId". If the update reports false nothing changes. On success it refreshes like
     * refreshList, hides the soft keyboard and shows a toast.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 1) {
            if (values.isNotEmpty()) {
                val id = extra.getLong("ret.itemId")
                CoroutineScope(Dispatchers.Main).launch {
                    val ok = withContext(Dispatchers.IO, UpdateRouteCoroutine(this@RouteListFragment, id, values))
                    if (ok) {
                        listView.clearChoices()
                        reloadLoader()
                        updateActionMode()
                        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                        Toast.makeText(activity, ResourceIds.routeUpdated, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Sets parentId on the in-memory items first and then saves them in one updateParentIds call.
     * An empty selection returns before anything is written.
     */
    override fun moveSelectedItemsToFolder(id: Long) {
        if (selectedItems.isEmpty()) return
        for (route in selectedItems) {
            (route as RouteInfo).parentId = id
        }

        routeMan.updateParentIds(selectedItems)

        reload()
        finishActionMode()
    }

    /**
     * Returns early without an activity, which leaves adapter and loaderMan uninitialized. Later
     * callbacks that use them would then throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val act = activity ?: return
        adapter = P2PRouteListAdapter(act, act.layoutInflater)
        listView.adapter = adapter
        adapter.setListener(this)
        this.loaderMan = LoaderManager.getInstance(this)
    }

    /**
     * Results other than RESULT_OK are dropped, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            2 -> {
                if (null != data) {
                    // Defaults to false when the dialog sent no checkbox state.
                    val keepInCache = data.getBooleanExtra("res.cb.state", false)
                    if (data.hasExtra("com.miberen.mapapp.ptbundle")) {
                        data.getBundleExtra("com.miberen.mapapp.ptbundle")?.getLong("routeId")?.let { routeId ->
                            CoroutineScope(Dispatchers.Main).launch {
                                withContext(Dispatchers.IO, FetchRouteCoroutine(this@RouteListFragment, routeId, keepInCache))
                                refreshList()
                            }

                        }
                    }
                }
            }

            // confirmed deletion of the checked items
            16711715 -> {
                // Errors raised while reading the checked ids or launching the deletion are
                // logged. The IO work itself runs later, outside this try.
                try {
                    deleteRoutes(getCheckedItemIds2())
                } catch (e: Exception) {
                    AppLog.logErrorTagged(e)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Result of the shared getOrCreate factory, cast to RouteDatabase.
        routeMan = RouteDatabase.getOrCreate(requireContext()) as RouteDatabase
    }

    /**
     * All three top-level items use group 101. When finishOnDestroy is set, the new-folder item
     * and the sort submenu go to the overflow instead of the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(101, 300, 0, ResourceIds.importRoutes).apply {
            setIcon(DrawableRes.ICON_IMPORT)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        menu.add(101, 120, 0, ResourceIds.newFolder).apply {
            setIcon(DrawableRes.ICON_NEW_FOLDER)
            setShowAsAction(if (this@RouteListFragment.finishOnDestroy) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        val sub = menu.addSubMenu(101, 130, 0, ResourceIds.sortBy)
        sub.add(0, 131, 0, ResourceIds.byName)
        sub.add(0, 132, 0, StringRes.byDate)
        sub.add(0, 133, 0, ResourceIds.byDistance)

        sub.item.apply {
            setIcon(DrawableRes.ICON_SORT)
            setShowAsAction(if (this@RouteListFragment.finishOnDestroy) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    /**
     * Sort items map to adapter orders: 131 to 0 (name), 132 to 1 (date) and 133 to 2 (distance).
     * Ids not matched here, including 120, go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            131 -> {
                setSortOrder(adapter, 0)
                true
            }

            132 -> {
                setSortOrder(adapter, 1)
                true
            }

            133 -> {
                setSortOrder(adapter, 2)
                true
            }

            300 -> {
                GeoImportLauncher.startImport(requireActivity())
                true
            }

            301 -> {
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Item action types for long click on routes.
     */
    private inner class RouteActionModeCallback : FolderActionModeCallback(
        ALLOWED_ACTIONS,
        listOf(2, 3, 201, 4, 5, 7, 12, 14)
    ) {

        /**
         * Item ids must match handleItemClick and the lists passed to FolderActionModeCallback.
         * Start route is added only when the bound service is not paused, so that item can be
         * missing for the whole action mode.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 1, Menu.NONE, ResourceIds.showOnMap)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            if (TrackingController.isNotPaused(trackingConnector!!.boundService)) {
                menu.add(Menu.NONE, 2, Menu.NONE, ResourceIds.startRoute)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            menu.add(Menu.NONE, 14, Menu.NONE, StringRes.details)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 202, Menu.NONE, getString(ResourceIds.moveTo) + "\u2026")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            val subMenu = menu.addSubMenu(
                Menu.NONE,
                3,
                Menu.NONE,
                TextHelper.getStringWithSuffix(activity, ResourceIds.edit, "\u2026")
            )
            // The edit submenu (id 3) groups rename (201), edit points (5) and edit route (4).
            // onPrepareActionMode enables or disables it as a whole.
            subMenu.add(Menu.NONE, 201, Menu.NONE, ResourceIds.rename)
            subMenu.add(Menu.NONE, 5, Menu.NONE, ResourceIds.editPoints)
            subMenu.add(Menu.NONE, 4, Menu.NONE, ResourceIds.editRoute)
            subMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 7, Menu.NONE, android.R.string.copy)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 200, Menu.NONE, StringRes.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                Menu.NONE,
                11,
                Menu.NONE,
                TextHelper.getStringWithSuffix(
                    activity,
                    ResourceIds.exportRoutes,
                    "\u2026"
                )
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                Menu.NONE,
                12,
                Menu.NONE,
                TextHelper.getStringWithSuffix(
                    activity,
                    ResourceIds.exportAs,
                    "\u2026"
                )
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        /**
         * Edit is enabled for exactly one checked id or one selected folder. Items 5 and 4 need
         * exactly one checked id, exactly one selected item, and that route not navigable.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            menu.findItem(3)?.let {
                it.isEnabled =
                    getCheckedItemIds2().size == 1 || selectedFolders.size == 1
            }

            val tracksAreExportable = getCheckedItemIds2().size == 1 && selectedItems.size == 1 && !(selectedItems[0] as RouteInfo).navigable

            menu.findItem(5)?.let { it.isEnabled = tracksAreExportable }
            menu.findItem(4)?.let { it.isEnabled = tracksAreExportable }

            return true
        }

        /**
         * The base callback gets the first chance at each click, and only clicks it does not
         * consume reach handleItemClick.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (super.onActionItemClicked(mode, item)) return true

            return handleItemClick(mode, item)
        }

        /**
         * Returns false when nothing is selected or no ids can be taken. Single-route actions use
         * the first id only, so selecting ids [5, 9] and choosing details opens route 5.
         */
        private fun handleItemClick(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            val selectedIds = NamedItem.toIdArray(selectedItems)
            if (selectedIds == null || selectedIds.isEmpty()) return false

            val firstId = selectedIds.first()

            when (item.itemId) {
                1 -> {
                    showRoutesOnMapIntent(selectedIds)
                    return true
                }

                2 -> {
                    startRouteWithTracking(firstId)
                    return true
                }

                4 -> {
                    openRouteEditor(firstId)
                    return true
                }

                5 -> {
                    openRoutePoints(firstId)
                    return true
                }

                7 -> {
                    showCopyConfirm(firstId)
                    return true
                }

                14 -> {
                    openRouteDetails(firstId)
                    return true
                }

                // Opens the same instruction list as openRoutePoints, but takes the id directly
                // from the first selected item.
                17 -> {
                    val it = Intent(activity, RouteInstructionsListFragmentActivity::class.java)
                    it.putExtra("route_id", (selectedItems[0]).id)
                    startActivity(it)
                    return true
                }

                202 -> {
                    openFolderPicker(selectedItems, getString(ResourceIds.moveToFolder))
                    return true
                }

                11 -> {
                    exportRoutes(selectedIds)
                    return true
                }

                12 -> {
                    exportRoute(firstId)
                    return true
                }

                19 -> {
                    Toast.makeText(context, "Route Id: $firstId", Toast.LENGTH_LONG).show()
                    return true
                }

                20 -> {
                    MapAppSpecificsProvider.get(requireContext()).startExtraAction()
                    return true
                }

                21 -> {
                    routeMan.getContourPoints(selectedItems.first().id)
                    return true
                }
            }

            return false
        }
    }

    /**
     * Positions refer to the adapter's current list, so they change after every load.
     */
    override fun getItemAt(position: Int): NamedItem {
        return adapter.getItem(position) as RouteInfo
    }

    override fun indexOfItem(item: NamedItem): Int {
        return adapter.indexOfId(item.id)
    }

    /**
     * Hands the route to a dialog with mode 1 instead of removing it directly.
     */
    override fun unlinkItem(item: NamedItem) {
        RouteDialogs.showRouteDialogForFragment(this, item as RouteInfo, 1)
    }

    /**
     * A new connector is created on each resume. The needsReload flag is consumed here by ending
     * any open action mode and clearing the flag.
     */
    override fun onResume() {
        super.onResume()

        tvEmpty.setText(StringRes.emptyList)

        trackingConnector = TrackingServiceConnector(requireContext())

        if (needsReload) {
            finishActionMode()
            needsReload = false
        }
    }

    override fun onPause() {
        super.onPause()

        // Unbinding here keeps the binding limited to the span between resume and pause.
        trackingConnector?.unbind()
    }

    companion object {
        /**
         * Passed as the first list to FolderActionModeCallback. The second list is given inline in
         * RouteActionModeCallback.
         */
        private val ALLOWED_ACTIONS: List<Int> = listOf(2, 14, 3, 7, 11, 12, 202, 17)

        /**
         * When set, the action mode is finished on the next resume.
         */
        var needsReload: Boolean = false
    }
}
