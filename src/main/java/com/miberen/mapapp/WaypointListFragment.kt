/*
 * Lists the waypoints stored in WayPointRepository inside folders, built on FolderListFragment,
 * and handles their multi-select action mode, options menu and returned results. queryItems loads
 * rows on the IO dispatcher through WayPointDistanceQuery. It then builds a WaypointAdapter with
 * the last known location and installs it on listView, and later sorting, renaming and deleting
 * all act on that adapter. The mode field is read from the host intent's "req_code" extra in
 * onCreate and picks both the action-mode callback and the list's choice mode, so onCreate must
 * run before onCreateView and createActionModeCallback. A TrackingServiceConnector is created in
 * onResume and unbound in onPause, and the track entry of the action mode reads it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Filter
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.WaypointAdapter
import com.miberen.mapapp.wizard.GeoImportLauncher
import app.db.WayPointRepository
import app.dialogs.ChoiceHost
import app.dialogs.ItemActionFragment
import app.dialogs.ItemSelectionHost
import app.route.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import photogrid.WayPointExportTask
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.GeoMath
import app.util.openInGoogleNavigation
import app.util.openInMaps
import java.util.ArrayList

/**
 * Fragment to display and manage waypoints
 */
class WaypointListFragment : FolderListFragment(ResourceIds2.layoutWaypointList), ItemSelectionHost.ItemSelectionListener, ChoiceHost.ChoiceListener, Filter.FilterListener {

    /**
     * Set in onCreate; because it is lateinit, any repository call made before onCreate throws.
     */
    internal lateinit var waypointManager: WayPointRepository

    /**
     * Captured in onCreateView and handed to each new WaypointAdapter in queryItems, so a query
     * must finish after the view exists.
     */
    internal lateinit var inflater: LayoutInflater

    /**
     * Stays 0 when the host intent has no "req_code" extra. A value of 0 selects
     * WaypointActionModeCallback with multiple choice. A value of 1 selects
     * ExtraActionModeCallback with single choice and makes rows whose isVisible is false
     * unclickable. Any other value selects ExtraActionModeCallback with multiple choice.
     */
    internal var mode = 0

    /**
     * Replaced as a whole each time queryItems completes; while it is null, getItemAt gives null
     * and positionOf gives -1.
     */
    internal var adapter: WaypointAdapter? = null

    /**
     * A new connector is built on every onResume and unbound on onPause; the action mode reads its
     * boundService to decide whether to offer tracking.
     */
    internal var tracker: TrackingServiceConnector? = null

    /**
     * Sends the base class's unlink request to the waypoint editor; the cast expects every item
     * passed here to be a WayPoint.
     */
    override fun unlinkItem(item: NamedItem) {
        openEditor(item as WayPoint)
    }

    /**
     * Gives null until an adapter has been installed.
     */
    override fun getItemAt(position: Int): WayPoint? {
        return adapter?.getItem(position) as WayPoint?
    }

    override fun indexOfItem(item: NamedItem): Int {
        return positionOf(item as WayPoint)
    }

    /**
     * Matches by id rather than by reference, so a copy of the waypoint loaded separately from the
     * database still finds its row; the result is -1 when the id is absent or no adapter exists.
     */
    fun positionOf(item: WayPoint): Int {
        return adapter?.indexOfId(item.id) ?: -1
    }

    override fun loadItemsByIds(itemIDs: LongArray): ArrayList<WayPoint>? {
        return waypointManager.getWayPointsByIds(itemIDs)
    }

    /**
     * Returns the children of one folder, ordered by itemType descending and then by name; the
     * folder id is bound as a selection argument rather than placed in the SQL text.
     */
    override fun loadChildren(folderId: Long): ArrayList<WayPoint> {
        return waypointManager.queryWayPoints(
            "parentId =?",
            arrayOf(folderId.toString()),
            "itemType DESC, name"
        )
    }

    /**
     * Returns the same rows as loadChildren, widened to NamedItem for the base class.
     */
    override fun childrenOf(folderId: Long): List<NamedItem>? {
        return loadChildren(folderId)
    }

    /**
     * quantity is passed twice, once to pick the plural form and once as the format argument; for
     * example, 3 selects the plural text and fills in 3.
     */
    override fun formatCount(quantity: Int): String {
        return resources.getQuantityString(StyleResourceIds.waypointCount, quantity, quantity)
    }

    /**
     * Reads mode, so it gives the right callback only after onCreate has copied the request code.
     */
    override fun createActionModeCallback(): ActionMode.Callback {
        return if (mode == 0) {
            WaypointActionModeCallback()
        } else ExtraActionModeCallback()
    }

    /**
     * Hands allowedActionIds and a second list of the four single-item actions (track, navigate,
     * show on map, details) to FolderActionModeCallback.
     */
    inner class WaypointActionModeCallback : FolderActionModeCallback(
        allowedActionIds,
        listOf(MENU_ITEM_TRACK, MENU_ITEM_NAVIGATE, MENU_ITEM_SHOW_ON_MAP, MENU_ITEM_DETAILS)
    ) {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Here mode is the fragment's field, because the parameter is named actionMode. This
            // callback is only created while mode is 0, so the select label is the one that shows.
            menu.add(
                Menu.NONE,
                MENU_ITEM_DONE,
                Menu.NONE,
                if (mode == 0) ResourceIds2.actionSelect else StringRes.actionDone
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The details entry is added only when the tablet-layout boolean resource is true.
            if (resources.getBoolean(AppResources.boolTabletLayout)) {
                menu.add(Menu.NONE, MENU_ITEM_DETAILS, Menu.NONE, StringRes.actionDetails)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            // tracker is created in onResume, so this menu must be built after a resume; a null
            // tracker throws at the !! here. Tracking is offered only while the bound service is
            // idle.
            if (TrackingController.isIdleState(tracker!!.boundService)) {
                menu.add(Menu.NONE, MENU_ITEM_TRACK, Menu.NONE, ResourceIds2.actionTrack)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, MENU_ITEM_MOVE_TO_FOLDER, Menu.NONE, "${getString(ResourceIds2.actionMoveTo)}\u2026")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_ITEM_ADD_TO_GROUP, Menu.NONE, StringRes.actionAddToGroup)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Rename is a submenu that holds the plain rename entry and the coordinate editor.
            val sub = menu.addSubMenu(Menu.NONE, MENU_ITEM_RENAME, Menu.NONE, "${getString(ResourceIds2.actionRename)}\u2026")
            sub.add(Menu.NONE, MENU_ITEM_RENAME_OPTION, Menu.NONE, ResourceIds2.actionRename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            sub.add(Menu.NONE, MENU_ITEM_WP_EDIT_COORDS, Menu.NONE, ResourceIds2.actionEditCoordinates)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_ITEM_EXPORT, Menu.NONE, ResourceIds2.actionExport).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_ITEM_SHARE, Menu.NONE, ResourceIds2.actionShare).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_ITEM_NAVIGATE, Menu.NONE, ResourceIds2.actionNavigate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_ITEM_SHOW_ON_MAP, Menu.NONE, ResourceIds2.actionShowOnMap).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        /**
         * Runs on every invalidate, so each entry follows the current selection count. With one
         * item, edit coordinates and details are enabled and route-between is disabled. With three
         * items, done, share, export and route-between are enabled, while edit coordinates,
         * selection and details are disabled.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            val count = selectedItems.size
            setItemEnabled(menu, MENU_ITEM_DONE, count > 0)
            setItemEnabled(menu, MENU_ITEM_SHARE, count > 0)
            setItemEnabled(menu, MENU_ITEM_EXPORT, count > 0)
            setItemEnabled(menu, MENU_ITEM_WP_EDIT_COORDS, count == 1)
            setItemEnabled(menu, MENU_ITEM_ROUTE_BETWEEN_ITEMS, count > 1)
            setItemEnabled(menu, MENU_ITEM_SELECTION, count == 2)
            // This second call sets the entry's final state: enabled for two items, or for one
            // item while lastLocation is known.
            setItemEnabled(menu, MENU_ITEM_SELECTION, count == 2 || count == 1 && lastLocation != null)
            setItemEnabled(menu, MENU_ITEM_DETAILS, count == 1)
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // The base folder callback is tried first; only the clicks it does not handle reach
            // handleActionItem.
            return if (super.onActionItemClicked(actionMode, item)) true else handleActionItem(actionMode, item)
        }

        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            // Every branch below reads the selection, and several call first(), which throws on an
            // empty list, so an empty selection returns false before any branch runs.
            if (selectedItems.isEmpty()) return false

            when (item.itemId) {
                MENU_ITEM_MOVE_TO_FOLDER -> {
                    openFolderPicker(selectedItems, getString(ResourceIds2.chooseFolder))
                    return true
                }

                MENU_ITEM_DONE -> {
                    // The field is qualified here because the parameter named mode shadows it.
                    if (this@WaypointListFragment.mode == 0) {
                        @Suppress("UNCHECKED_CAST")
                        val wps = selectedItems as ArrayList<WayPoint>
                        // showWaypoints either returns the list to a host activity or opens the
                        // map, depending on finishOnDestroy.
                        showWaypoints(wps)
                    }
                    return true
                }

                MENU_ITEM_SHOW_ON_MAP -> {
                    // Entries that use first() act only on the first selected item, even when more
                    // are checked.
                    val wp = selectedItems.first() as WayPoint
                    showWaypointOnMap(wp)
                    return true
                }

                MENU_ITEM_NAVIGATE -> {
                    val wp = selectedItems.first() as WayPoint
                    navigateToWaypoint(wp)
                    return true
                }

                MENU_ITEM_SHARE -> {
                    shareSelectedWaypoints()
                    return true
                }

                MENU_ITEM_EXPORT -> {
                    exportSelectedWaypoints()
                    return true
                }

                // Builds the same dialog as shareSelectedWaypoints: dbItemType 0 plus the selected
                // ids.
                MENU_ITEM_SHARE_ITEMS -> {
                    val fragment = ItemActionFragment()
                    val args = Bundle().apply {
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", selectedItemIds.toLongArray())
                    }
                    fragment.arguments = args
                    DialogHelper.showDialogSafely(activity, fragment)
                    return true
                }

                // Same as the share entry, except that export_only is set to true.
                MENU_ITEM_EXPORT_ITEMS -> {
                    val fragment = ItemActionFragment()
                    val args = Bundle().apply {
                        putBoolean("export_only", true)
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", selectedItemIds.toLongArray())
                    }
                    fragment.arguments = args
                    DialogHelper.showDialogSafely(activity, fragment)
                    return true
                }

                MENU_ITEM_WP_EDIT_COORDS -> {
                    val wp = selectedItems.first() as WayPoint
                    // Only the id is passed, under the "wp.id" extra.
                    val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java).apply {
                        putExtra("wp.id", wp.id)
                    }
                    startActivity(intent)
                    return true
                }

                MENU_ITEM_DETAILS -> {
                    val intent = Intent(activity, WaypointDetailsActivity::class.java).apply {
                        putExtra("wp.id", (selectedItems.first() as WayPoint).id)
                    }
                    startActivity(intent)
                    return true
                }

                MENU_ITEM_SELECTION -> {
                    handleSelection(selectedItems)
                    return true
                }

                MENU_ITEM_ROUTE -> {
                    // Returns true even when no activity is attached, so the click still counts as
                    // handled.
                    val activity = activity ?: return true
                    // With two items, the route runs from the first item to the second. With one
                    // item, it starts at lastLocation, which GeoMath turns into a point labelled
                    // as the current location. If no location is known, no route starts.
                    if (selectedItems.size == 2) {
                        AppHelper.startRouteCalc(activity, selectedItems[0] as GeoPoint, selectedItems[1] as GeoPoint)
                    } else if (selectedItems.size == 1) {
                        lastLocation?.also {
                            val startPoint = GeoMath.locationToPoint(it, getString(StringRes.currentLocation))
                            AppHelper.startRouteCalc(activity, startPoint, selectedItems[0] as GeoPoint)
                        }
                    }
                    return true
                }

                MENU_ITEM_ROUTE_BETWEEN_ITEMS -> {
                    // RouteListLauncher is the coroutine body, run on the main dispatcher with
                    // this fragment.
                    CoroutineScope(Dispatchers.Main).launch(block = RouteListLauncher(this@WaypointListFragment))
                    return false
                }

                MENU_ITEM_EXPORT_TILEWRITER -> {
                    // activity!! throws if the fragment is detached; only the id of the first
                    // selected waypoint is passed to the task.
                    WayPointExportTask(activity!!).execute((selectedItems.first() as WayPoint).id)
                    return true
                }

                MENU_ITEM_TRACK -> {
                    val wp = selectedItems.first() as WayPoint
                    // Navigation is started through the tracking service, and the screen closes if
                    // that call reports success.
                    finishIfTrackingWaypoint(wp)
                    return true
                }
            }
            return false
        }
    }

    /**
     * Used for every nonzero mode. It offers a single done entry, and a click counts as handled
     * only for that entry and only while something is selected.
     */
    inner class ExtraActionModeCallback : ActionModeCallback() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, MENU_ITEM_SELECT, Menu.NONE, StringRes.actionDone)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            return item.itemId == MENU_ITEM_SELECT
        }
    }

    /**
     * Applies the stored sortOrder again after the base reload, using whatever adapter is present
     * at that moment.
     */
    override fun reload() {
        super.reload()
        setSortOrder(adapter, sortOrder)
    }

    override fun queryItems(selection: String, selectionArgs: Array<String>, callback: QueryCallback?) {
        // Runs on the main dispatcher, so the empty text and the adapter are touched on the UI
        // thread; only the query itself moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            tvEmpty.setText(StringRes.loading)
            // WayPointDistanceQuery is the IO block that returns the rows matching the given
            // selection and arguments.
            val items = withContext(Dispatchers.IO, WayPointDistanceQuery(this@WaypointListFragment, selection, selectionArgs))
            val activity = activity
            // The activity may be gone or unusable once the query returns; in that case the rows
            // are dropped, the callback is not called and the loading text stays.
            if (activity != null && DeviceUtils.isUsable(activity)) {
                updateLocationLabel()
                val waypointAdapter = WaypointAdapter(activity, inflater, items)
                // The adapter receives lastLocation, which may be null.
                waypointAdapter.setReferenceLocation(lastLocation)
                waypointAdapter.setHost(this@WaypointListFragment)
                waypointAdapter.setListener(this@WaypointListFragment)
                adapter = waypointAdapter
                listView.adapter = adapter
                // Sorting comes after installation, so the new adapter shows the stored order.
                setSortOrder(adapter, sortOrder)
                // The callback fires only once the list shows the new rows.
                callback?.onQueryDone()
                // The loading text is replaced by the normal empty text only on this path.
                tvEmpty.setText(emptyTextRes)
            }
        }
    }

    /**
     * Saves all selected waypoints in one repository update, then reloads the list and closes the
     * action mode; an empty selection does nothing.
     */
    override fun moveSelectedItemsToFolder(folderId: Long) {
        if (selectedItems.isEmpty()) return
        for (item in selectedItems) {
            (item as WayPoint).timestamp = folderId
        }
        waypointManager.updateWayPoints(selectedItems.filterIsInstance<WayPoint>())
        reload()
        finishActionMode()
    }

    /**
     * Builds the ItemActionFragment for the selected ids with dbItemType 0; nothing opens when no
     * ids are selected.
     */
    internal fun shareSelectedWaypoints() {
        val ids = selectedItemIds
        if (ids.isEmpty()) return

        val fragment = ItemActionFragment()
        val args = Bundle().apply {
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", ids.toLongArray())
        }
        fragment.arguments = args
        DialogHelper.showDialogSafely(activity, fragment)
    }

    /**
     * Export the selected waypoints.
     */
    internal fun exportSelectedWaypoints() {
        val ids = selectedItemIds
        if (ids.isEmpty()) return

        val fragment = ItemActionFragment()
        val args = Bundle().apply {
            // export_only is the only argument that sets this dialog apart from the share dialog.
            putBoolean("export_only", true)
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", ids.toLongArray())
        }
        fragment.arguments = args
        DialogHelper.showDialogSafely(activity, fragment)
    }

    /**
     * When finishOnDestroy is set, the list goes to a host activity that implements
     * WaypointSelectionListener and is otherwise dropped. When it is not set, a non-empty list
     * opens the map activity with the waypoint ids, and a null or empty list does nothing.
     */
    internal fun showWaypoints(wps: ArrayList<WayPoint>?) {
        val context = activity

        if (finishOnDestroy) {
            if (context is WaypointSelectionListener) {
                // On this path, passing a null list throws at the !!.
                context.onWaypointsChosen(wps!!)
            }
        } else if (wps != null && wps.size > 0) {
            // The target class comes from MapAppSpecificsProvider rather than being fixed here.
            val intent = Intent(
                context,
                MapAppSpecificsProvider.get(this.context).getMapActivityClass()
            )
            intent.action = Intent.ACTION_VIEW
            // Both extras are sent together: one key names the request kind and "wps_ids" carries
            // the ids from NamedItem.toIdArray.
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", NamedItem.toIdArray(wps))
            startActivity(intent)
        }
    }

    internal fun navigateToWaypoint(wp: WayPoint) {
        wp.openInGoogleNavigation(requireActivity())
    }

    /**
     * Does nothing while no service is bound. After a successful start, the finishOnDestroy case
     * removes only this fragment; otherwise the whole activity finishes.
     */
    internal fun finishIfTrackingWaypoint(wp: WayPoint) {
        val ts = tracker?.boundService ?: return
        if (TrackingController.startNavigation(activity, ts, wp)) {
            if (finishOnDestroy) {
                activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.remove(this)
                    ?.commit()
            } else {
                activity?.finish()
            }
        }
    }

    internal fun showWaypointOnMap(wp: WayPoint) {
        wp.openInMaps(requireActivity())
    }

    protected fun handleSelection(selected: ArrayList<NamedItem>?) {
        selected?.size
    }

    /**
     * The editor receives the id under "wpId", a different key from the "wp.id" used by the
     * coordinate and details activities.
     */
    fun openEditor(item: WayPoint) {
        val intent = Intent(activity, EditWaypointActivity::class.java)
        intent.putExtra("wpId", item.id)
        startActivity(intent)
    }

    /**
     * Receives results from the name dialog. Rename applies only when exactly one id comes back,
     * and create inserts a new waypoint with the given name after showing that name in a toast.
     * Both cases reload the list.
     */
    override fun onItemActionConfirmed(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        when (actionCode) {
            ACTION_CODE_RENAME -> {
                // The elvis operator binds tighter than ==, so a null array counts as size 0 and
                // the !! below runs only when exactly one id is present.
                if (itemIds?.size ?: 0 == 1) {
                    val wp = waypointManager.getWayPoint(itemIds!![0])
                    // A missing row is skipped without notice, but the list still reloads.
                    wp?.also {
                        it.setName(name)
                        waypointManager.updateWayPoint(it)
                    }
                    reload()
                }
            }

            ACTION_CODE_CREATE -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                val newWp = WayPointRepository.createWayPoint(requireActivity(), name)
                waypointManager.insertWayPoint(newWp)
                reload()
            }
        }
    }

    /**
     * Handles only a successful select-items result that carries data; the returned ids are
     * deleted, and any exception is logged rather than rethrown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_ITEMS && intent != null) {
            try {
                val wpIds = intent.getLongArrayExtra("sel.items")
                if (wpIds != null && wpIds.isNotEmpty()) {
                    deleteWaypoints(wpIds)
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
    }

    /**
     * mode is read from the host activity's intent here, before any view exists, because
     * onCreateView and the action mode depend on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.intent?.also {
            mode = it.getIntExtra("req_code", 0)
        }

        // Gets the shared repository with the application context rather than the fragment's own
        // context.
        waypointManager = WayPointRepository.getOrCreate(requireContext().applicationContext)
    }

    /**
     * When finishOnDestroy is set, only the new-waypoint entry stays in the bar, and the
     * coordinate, folder and sort entries move to overflow. Select all is in overflow in both
     * cases.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(MENU_GROUP_OPTIONS, MENU_ITEM_NEW_WAYPOINT, Menu.NONE, ResourceIds2.menuNewWaypoint)
            .setIcon(IconRes.iconNew)
            .setShowAsAction(if (finishOnDestroy) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(MENU_GROUP_OPTIONS, MENU_ITEM_WP_FROM_COORDINATES, Menu.NONE, ResourceIds2.menuAddFromCoords)
            .setIcon(IconRes.iconCoordinates)
            .setShowAsAction(if (finishOnDestroy) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(MENU_GROUP_OPTIONS, MENU_ITEM_NEW_FOLDER, Menu.NONE, ResourceIds2.menuNewFolder)
            .setIcon(IconRes.iconFolder)
            .setShowAsAction(if (finishOnDestroy) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val submenu = menu.addSubMenu(MENU_GROUP_OPTIONS, MENU_ITEM_SORT, Menu.NONE, ResourceIds2.menuSort)
        submenu.add(Menu.NONE, MENU_ITEM_SORT_BY_NAME, Menu.NONE, ResourceIds2.sortByName)
        submenu.add(Menu.NONE, MENU_ITEM_SORT_BY_DATE, Menu.NONE, StringRes.sortByDate)
        submenu.add(Menu.NONE, MENU_ITEM_SORT_BY_TYPE, Menu.NONE, ResourceIds2.sortByType)
        submenu.item.setIcon(IconRes.iconSort)
        submenu.item.setShowAsAction(if (finishOnDestroy) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(MENU_GROUP_OPTIONS, MENU_ITEM_SELECT_ALL, Menu.NONE, ResourceIds2.menuSelectAll)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class inflates the layout; the inflater is kept for the adapters built in
        // queryItems.
        val root = super.onCreateView(inflater, container, savedInstanceState)
        listRoot = root
        this.inflater = inflater

        // mode 1 allows one checked row; every other mode allows many.
        listView.choiceMode = if (mode != 1) AbsListView.CHOICE_MODE_MULTIPLE else AbsListView.CHOICE_MODE_SINGLE

        return listRoot
    }

    /**
     * Only a zero count changes the text; other counts leave whatever queryItems set.
     */
    override fun onFilterComplete(count: Int) {
        if (count == 0) {
            tvEmpty.text = getString(ResourceIds2.noMatches)
        }
    }

    /**
     * In mode 1, a click on a waypoint whose isVisible is false is ignored before it reaches the
     * base handler.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val wp = adapter?.getItem(position) as WayPoint?
        if (null != wp && !wp.isVisible() && mode == 1) {
            return
        }
        super.onItemClick(parent, view, position, id)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_NEW_WAYPOINT -> {
                GeoImportLauncher.importGeoItems(requireActivity())
                true
            }

            MENU_ITEM_WP_FROM_COORDINATES -> {
                val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                val activity = activity
                activity?.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
                true
            }

            // Checks every row in listView, adding rows whose isVisible is true to selectedFolders
            // and the rest to selectedItems, then refreshes the action mode once.
            MENU_ITEM_SELECT_ALL -> {
                val v = listView
                for (i in 0 until v.count) {
                    val visibleWp = v.getItemAtPosition(i) as WayPoint
                    if (visibleWp.isVisible()) {
                        selectedFolders.add(visibleWp)
                    } else {
                        selectedItems.add(visibleWp)
                    }
                    v.setItemChecked(i, true)
                }
                updateActionMode()
                true
            }

            MENU_ITEM_SORT_BY_NAME -> {
                setSortOrder(adapter, SORT_ORDER_NAME)
                true
            }

            MENU_ITEM_SORT_BY_DATE -> {
                setSortOrder(adapter, SORT_ORDER_DATE)
                true
            }

            MENU_ITEM_SORT_BY_TYPE -> {
                setSortOrder(adapter, SORT_ORDER_TYPE)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unbinds on each pause; onResume always builds a new connector instead of reusing this one.
     */
    override fun onPause() {
        super.onPause()
        tracker?.unbind()
    }

    override fun onResume() {
        super.onResume()
        tracker = TrackingServiceConnector(requireContext())

        // pendingReload lives in the companion and is set from outside through setPendingReload.
        // When set, it closes any open action mode on the next resume and is then cleared, so it
        // fires once.
        if (pendingReload) {
            finishActionMode()
            pendingReload = false
        }
    }

    /**
     * Delete the waypoints with the given [itemIds].
     */
    private fun deleteWaypoints(itemIds: LongArray) {
        // SelectedIdsUpdater does the database work on IO, and the rows are then removed from the
        // current adapter on the main thread instead of querying again.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO, SelectedIdsUpdater(this@WaypointListFragment, itemIds))
            // then update the list
            activity?.also {
                if (DeviceUtils.isUsable(it)) {
                    // The checked rows and both selection lists are cleared first, so no removed
                    // row stays selected.
                    listView.clearChoices()
                    selectedFolders.clear()
                    selectedItems.clear()
                    for (l in itemIds) {
                        // Each deleted id is looked up by id in the adapter that is current when
                        // this step runs.
                        val wp = adapter?.getItemById(l) as WayPoint?
                        adapter?.remove(wp)
                    }

                    // A single notify after all removals redraws the list once.
                    adapter?.notifyDataSetChanged()

                    updateActionMode()
                }
            }
        }
    }

    companion object {
        /**
         * Group id for the options-menu entries, separate from the action-mode items.
         */
        private const val MENU_GROUP_OPTIONS = 100

        /**
         * Action-mode item ids, matched in onPrepareActionMode and handleActionItem.
         */
        private const val MENU_ITEM_DONE = 0
        private const val MENU_ITEM_TRACK = 1
        private const val MENU_ITEM_EXPORT = 4
        private const val MENU_ITEM_SHARE = 5
        private const val MENU_ITEM_NAVIGATE = 6
        private const val MENU_ITEM_SHOW_ON_MAP = 7
        private const val MENU_ITEM_RENAME = 8
        private const val MENU_ITEM_WP_EDIT_COORDS = 9
        private const val MENU_ITEM_DETAILS = 10
        private const val MENU_ITEM_SELECTION = 11
        private const val MENU_ITEM_ROUTE = 12
        private const val MENU_ITEM_EXPORT_TILEWRITER = 14
        private const val MENU_ITEM_ROUTE_BETWEEN_ITEMS = 15
        private const val MENU_ITEM_SELECT = 20
        private const val MENU_ITEM_SHARE_ITEMS = 23
        private const val MENU_ITEM_EXPORT_ITEMS = 24
        private const val MENU_ITEM_ADD_TO_GROUP = 200
        private const val MENU_ITEM_RENAME_OPTION = 201
        private const val MENU_ITEM_MOVE_TO_FOLDER = 202

        /**
         * Options-menu item ids, handled in onOptionsItemSelected.
         */
        private const val MENU_ITEM_NEW_WAYPOINT = 104
        private const val MENU_ITEM_WP_FROM_COORDINATES = 105
        private const val MENU_ITEM_SELECT_ALL = 108
        private const val MENU_ITEM_NEW_FOLDER = 120
        private const val MENU_ITEM_SORT = 130
        private const val MENU_ITEM_SORT_BY_NAME = 131
        private const val MENU_ITEM_SORT_BY_DATE = 132
        private const val MENU_ITEM_SORT_BY_TYPE = 133

        /**
         * Values passed to setSortOrder by the sort submenu.
         */
        private const val SORT_ORDER_NAME = 0
        private const val SORT_ORDER_DATE = 1
        private const val SORT_ORDER_TYPE = 2

        /**
         * Action codes compared in onItemActionConfirmed.
         */
        private const val ACTION_CODE_CREATE = 120
        private const val ACTION_CODE_RENAME = 201

        /**
         * Request code that onActivityResult accepts for the delete path.
         */
        private const val REQUEST_CODE_SELECT_ITEMS = 16711715

        /**
         * Because it lives in the companion, one flag covers every instance of the fragment.
         */
        internal var pendingReload = false

        fun setPendingReload(value: Boolean) {
            pendingReload = value
        }

        /**
         * Passed to FolderActionModeCallback by WaypointActionModeCallback.
         */
        internal val allowedActionIds = arrayListOf(
            MENU_ITEM_TRACK,
            MENU_ITEM_NAVIGATE,
            MENU_ITEM_SHOW_ON_MAP,
            MENU_ITEM_MOVE_TO_FOLDER
        )
    }

    /**
     * To get back the selected waypoints.
     */
    interface WaypointSelectionListener {
        /**
         * showWaypoints calls this with the chosen list when finishOnDestroy is set.
         */
        fun onWaypointsChosen(points: List<WayPoint>)

        fun onWaypointsRemoved(points: List<WayPoint>)
    }
}
