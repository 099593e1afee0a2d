/*
 * Runs a list screen of stored items organized in folders. onCreate inflates the layout, picks a
 * two-column grid or a single list from a resource flag, and connects the view model's LiveData
 * for empty text, the open-folder header and the last location to their views. Subclasses call
 * showViewModelItems, which restores a saved sort order and rebuilds the adapter on every item
 * emission while keeping the first visible position. A non-null holder item means a folder is
 * open: the header panel shows, the new-folder entry hides, and back closes the folder instead of
 * the screen. Menu picks and dialog callbacks are handed to the view model.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.dialogs.ChoiceHost
import app.dialogs.ConfirmDialog
import app.dialogs.ItemActionFragment
import app.dialogs.ItemSelectionHost
import app.route.list.BaseListViewModel
import app.route.list.SortOrder
import com.miberen.mapapp.AppResources2.AnimRes
import com.miberen.mapapp.R.bool as ResourceFlags
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.DialogHelper
import app.util.LastKnownLocator
import app.util.ViewAnimator2

import com.miberen.mapapp.BaseAdProvider
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.TrackingServiceConnector
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.wizard.GeoImportLauncher

/**
 * Base activity for list screens of database items with folder navigation,
 * sorting and import. All the common logic is implemented here.
 */
abstract class AbstractWaypointListActivity : ToolbarActivity(),
    ItemSelectionHost.ItemSelectionListener, ConfirmDialog.Callback, ChoiceHost.ChoiceListener {

    /**
     * Passed to the item-action dialog and checked by launchPicker; only the values 0, 2 and 3
     * start the import picker.
     */
    protected abstract val dbItemType: Int

    /**
     * Ids of the menu entries. 129 also serves as the action code of the new-folder dialog and 5
     * as that of the rename dialog, so onDialogResult can tell the two results apart.
     */
    companion object {
        private const val MENU_LIST_ITEMS_RENAME = 5
        private const val MENU_FILE_IMPORT = 128
        private const val MENU_FILE_NEW = 129
        private const val MENU_FILE_ORDER = 130
        private const val MENU_FILE_ORDER_BY_DATE = 131
        private const val MENU_FILE_ORDER_BY_TITLE = 132
        private const val MENU_FILE_ORDER_BY_DIST_DEVICE = 133
        private const val MENU_FILE_ORDER_BY_DIST_MAP = 134
    }

    protected lateinit var recyclerView: RecyclerView
    private lateinit var frameLayout: FrameLayout
    private lateinit var tvEmpty: TextView
    private lateinit var folderHeaderContainer: View
    private lateinit var leftBorderView: View
    private lateinit var tvHolderHeader: TextView
    private lateinit var folderUpView: AppCompatImageView
    private lateinit var locationContainer: View
    private lateinit var tvLastLocation: TextView

    /**
     * Created only when the launching intent carries show_ads=true and stays null otherwise, so
     * every ad call below goes through ?. and is skipped when it is null.
     */
    private var adManager: BaseAdProvider? = null
    abstract val viewModel: BaseListViewModel<*>

    protected var actionMode: ActionMode? = null

    /**
     * Replaced by a new connector in each onResume and unbound in onPause.
     */
    protected var tracker: TrackingServiceConnector? = null
        private set

    /**
     * Assigned in onCreateOptionsMenu; reading it before the options menu is built throws.
     */
    protected lateinit var subMenuOrderBy: SubMenu

    /**
     * Registered in a field initializer, so it is in place before the activity starts, as the
     * activity result API requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { activityResult ->
            handleActivityResult(activityResult)
        }

    abstract fun selectItem(itemId: Long)
    abstract fun reloadItems()

    /**
     * Edge-to-edge is enabled before super.onCreate, but the insets are applied only after
     * setContentView, because the content view does not exist before that.
     */
    open override fun onCreate(savedInstanceState: Bundle?) {
        val enableE2E = EdgeToEdgeHelper.isEdgeToEdge()
        if (enableE2E) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)

        // Read once and captured by the observers and the click listener below.
        val vm = viewModel

        setContentView(ResourceIdTable.ACTIVITY_ITEM_LIST)
        if (enableE2E) {
            val target = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(target)
        }

        frameLayout = findViewById(ResourceIds.FRAME_LAYOUT)

        recyclerView = findViewById(ResourceIds.RECYCLER_VIEW)
        // For example, when useGridLayout is true the list shows two columns.
        val layoutManager = if (resources.getBoolean(ResourceFlags.useGridLayout)) {
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)
        }
        recyclerView.layoutManager = layoutManager

        tvEmpty = findViewById(android.R.id.empty)
        // The observers are bound to this activity's lifecycle, so they receive values only while
        // it is at least started and are removed on destroy.
        vm.emptyTextData().observe(this, Observer<String?> {
            setEmptyText(it)
        })

        folderHeaderContainer = findViewById(ResourceIds.FOLDER_HEADER_CONTAINER)
        leftBorderView = findViewById(ResourceIds.LEFT_BORDER)
        tvHolderHeader = findViewById(ResourceIds.FOLDER_HEADER_TEXT)
        folderUpView = findViewById(ResourceIds.FOLDER_UP)
        folderUpView.setOnClickListener {
            onFolderUpClicked(vm, it)
        }

        vm.holderPanelVisible().observe(this, Observer<Boolean> {
            updateHolderPanel(vm, this, it)
        })

        locationContainer = findViewById(ResourceIds.LOCATION_CONTAINER)
        tvLastLocation = findViewById(ResourceIds.LAST_LOCATION_TEXT)
        vm.lastLocation().observe(this, Observer<String?> {
            showLastLocation(it)
        })

        if (intent.getBooleanExtra("show_ads", false)) {
            val specifics = MapAppSpecificsProvider.get(applicationContext)
            adManager = specifics.createUpdater(applicationContext)
            if (adManager?.isEnabled == true) {
                AppLog.log("List: show banner")
                findViewById<LinearLayout>(ResourceIds.AD_CONTAINER)?.let {
                    adManager?.loadBanner(this, it, null)
                }
            }
        }
    }

    /**
     * A folder counts as open whenever the view model holds a holder item. Back handling and menu
     * visibility both depend on this.
     */
    private fun isSelectionMode(): Boolean {
        return viewModel.holderItem() != null
    }

    private fun setEmptyText(text: String?) {
        tvEmpty.text = text
    }

    /**
     * Returns null when nothing is stored under pkey (read default -1), so the caller keeps the
     * view model's current order. The stored value is a SortOrder ordinal written by
     * saveSortPreference.
     */
    protected fun loadSortPreference(pkey: String): SortOrder? {
        val prefs = getPreferences(Context.MODE_PRIVATE)
        val order = prefs.getInt(pkey, -1)
        if (order == -1) {
            return null
        }

        var sort = SortOrder.entries[order]
        // fallback for distance to device only if location is known
        if (sort == SortOrder.DistanceDeviceLocation) {
            if (LastKnownLocator.getLastKnownLocation(this) == null) sort = SortOrder.DistanceMapCenter
        }
        return sort
    }

    /**
     * Which sort entries can be picked is set later in onPrepareOptionsMenu, not here.
     */
    open override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_FILE_IMPORT, 0, ResourceIds2.MENU_IMPORT)
            .setIcon(DrawableRes.ICON_IMPORT).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, MENU_FILE_NEW, 2, ResourceIds2.NEW_FOLDER)
            .setIcon(DrawableRes.ICON_NEW_FOLDER).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        subMenuOrderBy = menu.addSubMenu(0, MENU_FILE_ORDER, 4, ResourceIds2.SORT_BY)
        subMenuOrderBy.add(0, MENU_FILE_ORDER_BY_DATE, 0, ResourceIds2.SORT_DATE)
        subMenuOrderBy.add(0, MENU_FILE_ORDER_BY_TITLE, 0, StringRes.NAME_HINT)
        subMenuOrderBy.add(
            0, MENU_FILE_ORDER_BY_DIST_DEVICE,
            0, ResourceIds2.SORT_DISTANCE_DEVICE
        )
        subMenuOrderBy.add(
            0, MENU_FILE_ORDER_BY_DIST_MAP, 0,
            ResourceIds2.SORT_DISTANCE_MAP
        )
        val subItem = subMenuOrderBy.item
        subItem.setIcon(DrawableRes.ICON_SORT)
        subItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        adManager?.detach(this)
    }

    /**
     * Back is consumed here: closeScreen either closes the open folder or finishes the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                closeScreen()
                return true
            }

            else -> {
                // nop
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    open override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val vm = viewModel
        when (item.itemId) {
            MENU_FILE_IMPORT -> {
                launchPicker()
                return true
            }

            MENU_FILE_NEW -> {
                // The dialog reports back through onDialogResult with action MENU_FILE_NEW and the
                // entered name, and that handler creates the folder.
                val dlg = ItemSelectionHost().apply {
                    arguments = Bundle().apply {
                        putString("title", this@AbstractWaypointListActivity.getString(ResourceIds2.NEW_FOLDER))
                        putString("name.hint", this@AbstractWaypointListActivity.getString(StringRes.NAME_HINT))
                        putString("name.sug", this@AbstractWaypointListActivity.getString(ResourceIds2.NEW_FOLDER))
                        putInt("action", MENU_FILE_NEW)
                    }
                }
                DialogHelper.showDialogSafely(this, dlg)
                return true
            }

            MENU_FILE_ORDER_BY_DATE -> {
                vm.setSortOrder(SortOrder.Date)
                return true
            }

            MENU_FILE_ORDER_BY_TITLE -> {
                vm.setSortOrder(SortOrder.Name)
                return true
            }

            MENU_FILE_ORDER_BY_DIST_DEVICE -> {
                vm.setSortOrder(SortOrder.DistanceDeviceLocation)
                return true
            }

            MENU_FILE_ORDER_BY_DIST_MAP -> {
                vm.setSortOrder(SortOrder.DistanceMapCenter)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        tracker?.unbind()
        adManager?.pauseBanner(this)
    }

    /**
     * The entry for the current order is disabled, and sorting by device distance also needs
     * vm.hasLocation(). For example, with sort Name and no location, only Date and
     * DistanceMapCenter stay enabled. This runs again whenever the item observer calls
     * invalidateOptionsMenu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val vm = viewModel
        val sort = vm.sortOrder()

        menu.findItem(MENU_FILE_NEW)?.isVisible = !isSelectionMode()

        menu.findItem(MENU_FILE_ORDER_BY_DATE)?.isEnabled = sort != SortOrder.Date
        menu.findItem(MENU_FILE_ORDER_BY_TITLE)?.isEnabled = sort != SortOrder.Name
        menu.findItem(MENU_FILE_ORDER_BY_DIST_DEVICE)?.isEnabled =
            sort != SortOrder.DistanceDeviceLocation && vm.hasLocation()
        menu.findItem(MENU_FILE_ORDER_BY_DIST_MAP)?.isEnabled =
            sort != SortOrder.DistanceMapCenter
        return true
    }

    open override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        GeoImportLauncher.onRequestPermissionsResult(this, requestCode)
    }

    /**
     * Stores the first visible adapter position in the view model, so it outlives the adapter
     * replacement in showItemList.
     */
    protected fun saveScrollPosition() {
        val lm = recyclerView.layoutManager
        val vm = viewModel
        if (lm is LinearLayoutManager) {
            vm.scrollPosition = lm.findFirstVisibleItemPosition()
        } else if (lm is GridLayoutManager) {
            vm.scrollPosition = lm.findFirstVisibleItemPosition()
        }
    }

    /**
     * A value of -1 means no position has been saved, and the list stays where it is.
     */
    protected fun scrollToSavedPosition() {
        val lm = recyclerView.layoutManager
        val pos = viewModel.scrollPosition()
        if (pos != -1) {
            if (lm is LinearLayoutManager) {
                lm.scrollToPosition(pos)
            } else if (lm is GridLayoutManager) {
                lm.scrollToPosition(pos)
            }
        }

    }

    open override fun onResume() {
        super.onResume()
        tracker = TrackingServiceConnector(this)
        adManager?.resumeBanner(this)
    }

    /**
     * Only confirmation code 2 deletes the current selection; other codes are ignored.
     */
    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        if (actionCode == 2) viewModel.deleteSelected()
    }

    /**
     * The cast is unchecked because the type parameter is erased; the items checked here come from
     * this same view model.
     */
    @Suppress("UNCHECKED_CAST")
    private fun isFolder(item: NamedItem) = (viewModel as BaseListViewModel<NamedItem>).isFolder(item)

    /**
     * Only request code 2 makes the view model refresh; other results are ignored.
     */
    override fun onFragmentResult(requestCode: Int, intent: Intent?) {
        if (requestCode == 2) {
            viewModel.refresh()
        }
    }

    override fun onFragmentDismissed(requestCode: Int, intent: Intent?) {
        // nothing to do here
    }

    override fun onItemsChanged(action: Int) {
        // nop
    }

    /**
     * Gives the folder chooser only the folder children of folderId. The query orders them by
     * itemType descending, then by name.
     */
    override fun loadItems(folderId: Long): List<NamedItem> {
        return viewModel.queryChildren(folderId, "itemType DESC, name").filter { isFolder(it) }
    }

    override fun onFilterChanged(filterId: Int) {
        // nop
    }

    /**
     * Rename uses only the first id; a null or empty ids array does nothing.
     */
    override fun onDialogResult(action: Int, name: String, ids: LongArray?, extras: Bundle?) {
        when (action) {
            MENU_FILE_NEW -> viewModel.createFolder(name)
            MENU_LIST_ITEMS_RENAME -> {
                ids?.firstOrNull()?.let { id -> viewModel.renameItem(id, name) }
            }
        }
    }

    /**
     * With a folder open, back clears the holder item. Only when no folder is open can an
     * interstitial show before finish.
     */
    override fun closeScreen() {
        if (isSelectionMode()) {
            viewModel.setHolderItem(null)
        } else {
            adManager?.showInterstitial(this)
            finish()
        }
    }

    /**
     * Does nothing when no items are selected. Otherwise it passes the item type and the selected
     * ids to the action dialog, and sets export_only only when asked to.
     */
    fun openItemsDialog(exportOnly: Boolean) {
        val selected = viewModel.selectedIds()
        if (selected.isEmpty()) {
            return
        }
        val dlg = ItemActionFragment()
        val args = Bundle()
        if (exportOnly) {
            args.putBoolean("export_only", true)
        }
        args.putInt("dbItemType", dbItemType)
        args.putLongArray("dbItemIDs", selected.toLongArray())
        dlg.arguments = args
        DialogHelper.showDialogSafely(this, dlg)
    }

    /**
     * Lists the view model's items in the order saved under [sortKey] (see [saveSortPreference]): a tap opens a folder
     * or selects an item; the selection shows in the action mode.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : NamedItem> showViewModelItems(vm: BaseListViewModel<T>, sortKey: String, details: (T) -> String?) {
        // A saved order is applied before the observers attach. Without a saved value, the view
        // model keeps its own order.
        loadSortPreference(sortKey)?.let { vm.setSortOrder(it) }
        // Each emission invalidates the options menu, so sort and folder state are read again, and
        // then rebuilds the list with null lists and null entries dropped. A tap on a folder opens
        // it as the holder item; a tap on any other item goes to selectItem with its id.
        vm.getItems().observe(this) { items ->
            invalidateOptionsMenu()
            showItemList(items.orEmpty().filterNotNull(), { details(it as T) }) { item ->
                if (vm.isFolder(item as T)) vm.setHolderItem(item) else selectItem(item.getId())
            }
        }
        // A null title ends the action mode, and a non-null one starts or retitles it.
        vm.getActionModeTitle().observe(this) { showSelectionTitle(it) }
    }

    protected fun saveSortPreference(sortKey: String) {
        // Stores the enum ordinal, so loadSortPreference maps the stored number back through
        // SortOrder.entries.
        getPreferences(MODE_PRIVATE).edit().putInt(sortKey, viewModel.sortOrder().ordinal).apply()
    }

    /**
     * Moves the view model's items into the folder picked in the chooser.
     */
    override fun moveToFolder(folderId: Long) {
        viewModel.reparent(folderId)
    }

    /** Show the items of the current folder; a tap outside the selection mode goes to [onTap]. */
    protected fun showItemList(items: List<NamedItem>, details: (NamedItem) -> String?, onTap: (NamedItem) -> Unit) {
        // isSelectable returns false for every item. Selection changes go to the view model, and
        // the action mode is invalidated so its menu is prepared again.
        val listener = object : SelectableListAdapter.SelectionListener {
            override fun isSelectable(item: Any?) = false

            override fun onSelectionChanged(selectedIds: Set<Long>, triggerItem: Any?) {
                @Suppress("UNCHECKED_CAST")
                (viewModel as BaseListViewModel<NamedItem>).updateSelection(selectedIds, triggerItem as NamedItem?)
                actionMode?.invalidate()
            }

            override fun onItemTapped(itemId: Long) {
                // A tap on an id that is not in items is ignored.
                items.find { it.getId() == itemId }?.let(onTap)
            }
        }
        // The position is saved before the adapter is replaced and restored after, so rebuilding
        // keeps the same first visible item.
        saveScrollPosition()
        recyclerView.adapter = ItemListAdapter(this, items, listener, details)
        scrollToSavedPosition()
    }

    /** Start, retitle or end the selection mode. */
    protected fun showSelectionTitle(title: String?) {
        if (title != null) {
            // Only one action mode is started; later non-null titles only retitle it.
            if (actionMode == null) {
                actionMode = startSupportActionMode(object : ListSelectionActionModeCallback(this@AbstractWaypointListActivity, recyclerView, null) {})
            }
            actionMode?.title = title
        } else {
            // The field is cleared after finish, so the next non-null title starts a new mode.
            actionMode?.finish()
            actionMode = null
        }
    }

    //------------------------- Holder view --------------------

    private fun onFolderUpClicked(vm: BaseListViewModel<*>, view: View) {
        vm.setHolderItem(null)
    }

    /**
     * The panel follows holderItem rather than the emitted flag, so its state always matches the
     * folder that is currently held.
     */
    private fun updateHolderPanel(vm: BaseListViewModel<*>, activity: AbstractWaypointListActivity, visible: Boolean) {
        val item = vm.holderItem()
        if (item != null) {
            activity.showHolder(item)
        } else {
            activity.hideHolderPanel()
        }
    }

    private fun showLastLocation(s: String?) {
        // A null or blank value leaves the container unchanged; it is never faded out here.
        if (s != null && !s.isBlank()) {
            tvLastLocation.text = s
            ViewAnimator2.fadeIn(this, locationContainer)
        }
    }

    /**
     * Saves the scroll position first, then slides in the list frame, the border and the folder
     * header together.
     */
    private fun showHolder(item: NamedItem) {
        saveScrollPosition()

        val anim = ViewAnimator2.loadAnimation(this, AnimRes.slideIn)
        // START_ON_FIRST_FRAME makes the animation start on its first drawn frame. The one
        // instance is shared by all three views, so they move in step.
        anim.startTime = Animation.START_ON_FIRST_FRAME.toLong()
        frameLayout.animation = anim

        leftBorderView.animation = anim
        leftBorderView.visibility = View.VISIBLE
        folderHeaderContainer.animation = anim
        folderHeaderContainer.visibility = View.VISIBLE
        tvHolderHeader.text = item.getName()
    }

    /**
     * The border and the header get the slide-out animation and become GONE, and the list frame
     * slides in to take up the freed space.
     */
    private fun hideHolderPanel() {
        val out = ViewAnimator2.loadAnimation(this, AnimRes.slideOut)

        val anim = ViewAnimator2.loadAnimation(this, AnimRes.slideIn)
        anim.startTime = Animation.START_ON_FIRST_FRAME.toLong()
        frameLayout.animation = anim

        leftBorderView.animation = out
        leftBorderView.visibility = View.GONE
        folderHeaderContainer.animation = out
        folderHeaderContainer.visibility = View.GONE
    }

    //------------------- Importer

    private fun handleActivityResult(result: ActivityResult) {
        // Only a successful pick is passed to the importer, with a fixed request code and the
        // returned data.
        if (result.resultCode == RESULT_OK) {
            GeoImportLauncher.onActivityResult(
                this,
                9846,
                result.resultCode,
                result.data
            )
        }
    }

    private fun launchPicker() {
        // import picker depends on the listed item type; other types offer no import
        when (dbItemType) {
            0 -> {
                GeoImportLauncher.importGeoItems(this, resultLauncher)
            }

            2 -> {
                GeoImportLauncher.importGeoItems(this, resultLauncher)
            }

            3 -> {
                GeoImportLauncher.importGeoItems(this, resultLauncher)
            }
        }
    }

    //------ edit dialog

    fun openEditDialog(id: Long) {
        // An id that the view model cannot find opens no dialog. The dialog returns action
        // MENU_LIST_ITEMS_RENAME, and onDialogResult renames the first id with the entered name.
        val item = viewModel.findItem(id) ?: return
        val dlg = ItemSelectionHost()
        val args = Bundle()
        args.putInt("action", MENU_LIST_ITEMS_RENAME)
        args.putLongArray("itemIds", longArrayOf(item.getId()))
        args.putString("name.sug", item.getName())
        args.putString("name.hint", getString(StringRes.NAME_HINT))
        dlg.arguments = args
        DialogHelper.showDialogSafely(this, dlg)
    }

    /**
     * Opens the chooser with -1 as the start folder id, a title, and the caller's base path name.
     */
    fun openFolderPicker(basePathName: String) {
        val dlg = ChoiceHost()
        val args = Bundle()
        args.putLong("folderId", -1L)
        args.putString("title", getString(ResourceIds2.FOLDER_TITLE))
        args.putString("base_path_name", basePathName)
        dlg.arguments = args

        DialogHelper.showDialogSafely(this, dlg)
    }
}
