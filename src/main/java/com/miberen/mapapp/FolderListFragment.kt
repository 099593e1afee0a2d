/*
 * Shows a list of items in which entries whose isVisible() is true act as folders, and keeps a
 * checked selection of folders and items that survives moving between folders and saving state.
 * Subclasses supply the data through loadChildren, loadItemsByIds, queryItems and indexOfItem. The
 * fragment calls queryItems with a parentId filter, where -1 means the top level, whenever it
 * enters a folder, returns to the root or resumes, and then re-checks list rows from its two
 * selections. Checking a folder also adds its children to the item selection. The action mode
 * offers delete confirmation, rename or unlink for the current selection, and clears both
 * selections when it ends.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.model.NamedItem as WPItem
import app.dialogs.ChoiceHost
import app.dialogs.ConfirmDialog
import app.dialogs.ItemSelectionHost
import app.geo.AddressResolver
import app.res.AnimRes
import com.miberen.mapapp.R.string as StringRes
import selection.ItemSelection
import app.util.AltSorter
import app.util.DefaultSorter
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.DistanceTrackList
import app.util.LastKnownLocator
import app.util.UnitFormatter
import app.util.ViewAnimator2

/**
 * List items in a folder-structure.
 */
abstract class FolderListFragment(mode: Int) :
    BaseCheckListFragment(LayoutIds.folderList, mode), ResultCallback {

    /**
     * Sort order: 0, 1 and 2 pick the sorters in setSortOrder, and 2 is the distance sort that
     * needs lastLocation. The value is loaded from preferences in onCreate, can be replaced in
     * onActivityCreated, and is written back in onPause.
     */
    var sortOrder = 0
        private set

    /**
     * Captured once in onCreate. When it is null, the distance sort is unavailable and the
     * location label is not filled.
     */
    var lastLocation: Location? = null
        private set

    private lateinit var coordStringProvider: LocationFormatter

    private var preferences: SharedPreferences? = null

    lateinit var listRoot: View
    private lateinit var frameLayout: View
    /**
     * Nullable and bound lazily in showFolder. Its null value there also marks that the folder
     * header views have not been looked up yet.
     */
    private var folderBorderRight: View? = null
    private lateinit var folderBorderLeft: View
    private lateinit var folderTitleTV: TextView

    private lateinit var locContainer: View
    private lateinit var tvLabelLocation: TextView
    private lateinit var tvLocation: TextView

    /**
     * Id of the open folder, or -1 at the top level. The same value is used as the parentId query
     * argument, so -1 loads the root items.
     */
    protected var folderItemId = -1L
        private set

    /**
     * A shared instance, so both selections match items by id rather than by object identity.
     */
    private val itemEquality = ItemIdEquality()

    val selectedItemIds: List<Long>
        get() = selectedItems.map { it.id }

    /**
     * Holds the currently selected folders.
     */
    var selectedFolders = ItemSelection<WPItem>(itemEquality)
        private set

    /**
     * Holds the currently selected items. Also items in the selected folders.
     */
    var selectedItems = ItemSelection<WPItem>(itemEquality)
        private set


    init {
        // This class reloads the list and restores the checks itself in onResume, showFolder and
        // goToRoot.
        restoreOnResume = false
    }

    /**
     * Convert the list of items to an array of ids.
     */
    private fun toLongArray(list: List<WPItem>?): LongArray? {
        // A null result stands for both null and empty input. onSaveInstanceState only calls this
        // for non-empty selections.
        if (list.isNullOrEmpty()) return null

        return LongArray(list.size) { list[it].id }
    }

    /**
     * Get the ids of the children.
     */
    private fun getChildIds(id: Long): ArrayList<Long> {
        val ret = ArrayList<Long>()
        // If loadChildren returns null, the folder is treated as having no children and an empty
        // list is returned.
        loadChildren(id)?.forEach { ret.add(it.id) }

        return ret
    }

    private fun showFolder(folder: WPItem) {
        val ctx = requireContext()
        // Runs only on the first call. Both back arrow and folder icon get a listener for
        // goToRoot, so folderBorderLeft and folderTitleTV are bound before goToRoot can ever use
        // them.
        if (null == folderBorderRight) {
            val onClickListener = View.OnClickListener { goToRoot() }
            listRoot.findViewById<ImageView>(ResourceIds.folderBackArrow).setOnClickListener(onClickListener)
            listRoot.findViewById<ImageView>(ResourceIds.folderIcon).setOnClickListener(onClickListener)

            folderBorderRight = listRoot.findViewById(ResourceIds.folderBorderRight)
            folderBorderLeft = listRoot.findViewById(ResourceIds.folderBorderLeft)
            folderTitleTV = listRoot.findViewById(ResourceIds.folderTitle)
        }

        val slideInAnim = ViewAnimator2.loadAnimation(ctx, AnimRes.slideIn)
        // -1 is Animation.START_ON_FIRST_FRAME. The slide-in starts when the views are next drawn,
        // which postInvalidate below requests.
        slideInAnim.startTime = -1

        frameLayout.animation = slideInAnim

        folderBorderLeft.animation = slideInAnim
        folderBorderLeft.visibility = View.VISIBLE

        folderBorderRight?.let {
            it.animation = slideInAnim
            it.visibility = View.VISIBLE
        }

        emptyTextRes = ResourceIds2.emptyFolder

        listRoot.postInvalidate()

        folderTitleTV.text = folder.getName()

        // Must be set before the query, because the query filter and later saved state both read
        // this field.
        folderItemId = folder.id

        // Checks can be restored only after the rows exist, so restoreCheckedState runs from the
        // query callback instead of right after this call.
        queryItems("parentId =?", arrayOf(folderItemId.toString()), object : QueryCallback {
            override fun onQueryDone() {
                restoreCheckedState()
            }
        })
    }

    private fun removeItemById(items: MutableList<WPItem>, id: Long) {
        val tmpList = arrayListOf<Long>()
        tmpList.add(id)
        removeItemsById(items, tmpList)
    }

    private fun removeItemsById(items: MutableList<WPItem>, ids: List<Long>?) {
        if (ids.isNullOrEmpty()) return

        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        val toRemove = ArrayList<WPItem>()
        items.forEach { wpItem ->
            if (ids.contains(wpItem.id)) toRemove.add(wpItem)
        }

        toRemove.forEach { items.remove(it) }
    }

    /**
     * Returns the row position of the item in the current list, or -1 if it is not shown;
     * restoreCheckedState skips -1.
     */
    abstract fun indexOfItem(wpItem: WPItem): Int

    /**
     * Re-checks every visible row that belongs to either selection. An item in both selections
     * maps to the same row, and checking a row twice is harmless. Selected entries outside the
     * current folder give -1 and are skipped.
     */
    private fun restoreCheckedState() {
        val checked = ArrayList<Int>()

        if (!selectedFolders.isEmpty()) {
            selectedFolders.forEach {
                val idx = indexOfItem(it)
                if (idx != -1) {
                    checked.add(idx)
                }
            }
        }

        if (selectedItems.size > 0) {
            selectedItems.forEach {
                val idx = indexOfItem(it)
                if (idx != -1) {
                    checked.add(idx)
                }
            }
        }

        checked.forEach {
            listView.setItemChecked(it, true)
        }

        // The action mode is refreshed only when at least one row was re-checked.
        if (checked.size > 0) updateActionMode()
    }

    private fun loadAddress(location: Location) {
        // Returns quietly if the fragment is no longer attached.
        val ctx = context ?: return

        AddressResolver.resolve(
            ctx,
            location.latitude,
            location.longitude
        ) { address -> applyLocation(ctx, location, address) }
    }

    fun updateLocationLabel() {
        // Nothing is shown without a known location or a usable activity. The label becomes the
        // formatted accuracy text followed by ":", and the address or coordinates follow through
        // applyLocation.
        lastLocation?.let { location ->
            if (!DeviceUtils.isUsable(activity)) return

            tvLabelLocation.text = StringBuilder()
                .append(
                    getString(
                        ResourceIds2.locationAccuracy,
                        UnitFormatter.formatTolerance(location.accuracy, null)
                    )
                )
                .append(":")
                .toString()

            loadAddress(location)
        }
    }

    override fun updateActionMode() {
        super.updateActionMode()
        actionMode?.let {
            // The title counts only selectedItems, which already includes the children of checked
            // folders; folders themselves are not counted.
            it.title = selectedItems.size.toString()
        }
    }

    /**
     * Runs after onCreate, so values found here replace the preference sort order and the argument
     * folder id set there.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (null != savedInstanceState) {
            // When saved state exists but has no folder key, this falls back to the top level (-1)
            // even if the arguments named a folder.
            folderItemId = if (savedInstanceState.containsKey("folder.item_id")) {
                savedInstanceState.getLong("folder.item_id")
            } else -1L

            var list: List<WPItem>?
            if (savedInstanceState.containsKey("sel.folders")) {
                // Selections are rebuilt from stored ids through the subclass, so entries that
                // loadItemsByIds no longer returns drop out. A null result keeps the existing
                // empty selection.
                list = loadItemsByIds(savedInstanceState.getLongArray("sel.folders")!!)
                list?.let {
                    selectedFolders = ItemSelection(list, itemEquality)
                }
            }

            if (savedInstanceState.containsKey("sel.items")) {
                list = loadItemsByIds(savedInstanceState.getLongArray("sel.items")!!)
                list?.let {
                    selectedItems = ItemSelection(list, itemEquality)
                }
            }

            if (savedInstanceState.containsKey("sort.order")) {
                sortOrder = savedInstanceState.getInt("sort.order")
            }
        } else {
            // Without saved state, a sort order in the arguments takes precedence over the stored
            // preference.
            arguments?.let { argsBundle ->
                if (argsBundle.containsKey("sort.order")) {
                    sortOrder = argsBundle.getInt("sort.order")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(showsOptionsMenu())

        val activity = requireActivity()
        val ctx = activity.applicationContext
        lastLocation = LastKnownLocator.getLastKnownLocation(ctx)
        coordStringProvider = CoordinateFormatFactory.getFormatter(ctx)

        preferences = activity.getPreferences(Context.MODE_PRIVATE)
        // The same key is written in onPause, so the last chosen order carries over between visits
        // to this activity.
        sortOrder = preferences!!.getInt("wp_sort_order", 0)

        // sorting by distance needs a known location
        if (sortOrder == 2 && null == lastLocation) {
            sortOrder = 0
        }

        arguments?.let { args ->
            if (args.containsKey("folder.item_id")) {
                val lastFolderId = args.getLong("folder.item_id")
                // An argument of -1 leaves the field at its default top-level value.
                if (lastFolderId != -1L) {
                    folderItemId = lastFolderId
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Keeps the base view as listRoot so showFolder and goToRoot can find the folder header
        // views in it later.
        listRoot = super.onCreateView(inflater, container, savedInstanceState)
        frameLayout = listRoot.findViewById(ResourceIds.frameLayout)

        locContainer = listRoot.findViewById(ResourceIds.locContainer)
        tvLabelLocation = listRoot.findViewById(ResourceIds.tvLabelLocation)
        tvLocation = listRoot.findViewById(ResourceIds.tvLocation)

        return listRoot
    }

    /**
     * Load the single WPItem from the given position in the adapter.
     */
    abstract fun getItemAt(position: Int): WPItem?

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Rows without a backing item are ignored.
        val wpItem = getItemAt(position) ?: return

        val isFolder = wpItem.isVisible()
        // A ListView updates a row's check state before it calls this listener, so `checked` is
        // the state after the click.
        val checked = listView.isItemChecked(position)
        if (checked) {
            if (isFolder) {
                selectedFolders.add(wpItem)

                // Checking a folder also selects all its current children, which is why
                // selectedItems can hold items from other folders.
                loadChildren(wpItem.id)?.let {
                    if (!it.isNullOrEmpty()) selectedItems.addAll(it)
                }
            } else {
                selectedItems.add(wpItem)
            }
        } else {
            if (isFolder) {
                selectedFolders.remove(wpItem)

                // Unchecking a folder deselects its children by id, whether or not each child was
                // selected on its own.
                val childIds = getChildIds(wpItem.id)
                if (!selectedItems.isNullOrEmpty() && !childIds.isNullOrEmpty()) {
                    removeItemsById(selectedItems, childIds)
                }

            } else {
                removeItemById(selectedItems, wpItem.id)
            }
        }

        updateActionMode()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // MENU_ADD_FOLDER also serves as the request code, so the dialog's result can be told
            // apart from the rename dialog, which uses 201.
            MENU_ADD_FOLDER -> {
                val selectionHost = ItemSelectionHost()
                val args = Bundle()
                args.putString("title", getString(ResourceIds2.newFolderTitle))
                args.putString("name.hint", getString(StringRes.nameHint))
                args.putString("name.sug", getString(ResourceIds2.newFolderTitle))
                selectionHost.arguments = args
                selectionHost.setTargetFragment(this, MENU_ADD_FOLDER)
                DialogHelper.showChildDialog(this, selectionHost)

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        preferences?.edit()?.let { prefsEditor ->
            prefsEditor.putInt("wp_sort_order", sortOrder)
            prefsEditor.apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Adding folders is offered only at the top level, while folderItemId is -1.
        menu.findItem(MENU_ADD_FOLDER)?.let { item ->
            item.isVisible = (folderItemId == -1L)
        }

        menu.findItem(MENU_SORT_ASC_NAME)?.let { item ->
            item.isEnabled = sortOrder != 0
        }

        menu.findItem(MENU_SORT_DESC_NAME)?.let { item ->
            item.isEnabled = sortOrder != 1
        }

        // The distance sort needs a known location; this matches the reset to 0 in onCreate.
        menu.findItem(MENU_SORT_DIST_FROM_CURR)?.let { item ->
            item.isEnabled = sortOrder != 2 && null != lastLocation
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        // At the top level, root items are queried. Inside a folder, the folder is looked up again
        // and opened through showFolder, and only when exactly one item comes back.
        if (folderItemId == -1L) {
            queryItems("parentId =?", arrayOf(folderItemId.toString()), object : QueryCallback {
                override fun onQueryDone() {
                    restoreCheckedState()
                }
            })
        } else {
            loadItemsByIds(longArrayOf(folderItemId))?.let { list ->
                if (list.size == 1) showFolder(list[0])
            }
        }

        // The list reload is started before the base onResume runs.
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keys here match those read in onActivityCreated. Empty selections are removed, so an old
        // array does not come back on restore.
        outState.putLong("folder.item_id", folderItemId)

        if (!selectedFolders.isNullOrEmpty()) {
            outState.putLongArray("sel.folders", toLongArray(selectedFolders))
        } else {
            outState.remove("sel.folders")
        }

        if (!selectedItems.isNullOrEmpty()) {
            outState.putLongArray("sel.items", toLongArray(selectedItems))
        } else {
            outState.remove("sel.items")
        }

        super.onSaveInstanceState(outState)
    }

    abstract fun unlinkItem(wpItem: WPItem)

    /**
     * Check if all selected items are inside the selected folder.
     */
    fun isSelectionInFolder(): Boolean {
        // Requires exactly one selected folder. It then checks that every selected item's
        // timestamp equals that folder's id.
        if (selectedFolders.size != 1) return false
        val folder = selectedFolders[0]

        selectedItems.forEach { if (it.timestamp != folder.id) return false }

        return true
    }

    /**
     * Sort the items in the adapter.
     */
    fun setSortOrder(adapter: ArrayAdapter<WPItem>?, newSortOrder: Int) {
        // A null adapter leaves both the order and the menu unchanged.
        adapter?.let {

            // The options menu is rebuilt only on a real change, so the entry for the active order
            // becomes disabled in onPrepareOptionsMenu.
            val notifyOptionsMenu = newSortOrder != this.sortOrder
            sortOrder = newSortOrder
            when (newSortOrder) {
                0 -> it.sort(AltSorter())
                1 -> it.sort(DefaultSorter())
                2 -> {
                    it.sort(DistanceTrackList("length"))
                }
            }

            if (notifyOptionsMenu) {
                activity?.let {
                    if (DeviceUtils.isUsable(it)) it.invalidateOptionsMenu()
                }
            }
        }
    }

    fun startConfirmation() {
        val fragment = ConfirmDialog()
        val args = Bundle()
        args.putInt("action", 16711715)

        // With no folders, the summary counts the selected items. With folders, it shows the
        // folder quantity plus the sum of each folder's children, counted again through
        // loadChildren.
        val confirmationText = if (selectedFolders.size == 0) {
            getString(
                ResourceIds2.selectionSummary,
                formatCount(selectedItems.size)
            )
        } else {
            var innerItemsSum = 0
            selectedFolders.forEach { item ->
                innerItemsSum += getChildIds(item.id).size
            }

            getString(
                ResourceIds2.selectionSummary, "${
                    resources.getQuantityString(
                        StyleResourceIds.folderCount,
                        selectedFolders.size,
                        selectedFolders.size
                    )
                } (${formatCount(innerItemsSum)})"
            )
        }
        args.putString("msg", confirmationText)
        args.putString("bt.pos.txt", getString(StringRes.positiveButton))

        val returnData = Intent()
        // Folders come first, then items. The ids travel in the dialog's returnData under
        // "sel.items". 16711715 is used both as the "action" argument and as the target request
        // code.
        val listToDelete = arrayListOf<WPItem>()
        if (!selectedFolders.isEmpty()) listToDelete.addAll(selectedFolders)
        if (!selectedItems.isEmpty()) listToDelete.addAll(selectedItems)

        returnData.putExtra("sel.items", toLongArray(listToDelete))
        args.putParcelable("returnData", returnData)
        fragment.arguments = args
        fragment.setTargetFragment(this, 16711715)
        DialogHelper.showChildDialog(this, fragment)
    }

    override fun onResult(which: Any?) {
        // The result must be a WPItem; it is opened as a folder.
        openFolder(which as WPItem)
    }

    fun editFolderName(folder: WPItem) {
        val host = ItemSelectionHost()
        val args = Bundle()
        // The folder's id and current name go to the dialog, and request code 201 is the same id
        // as the rename action in FolderActionModeCallback.
        args.putLongArray("itemIds", longArrayOf(folder.id))
        args.putString("name.sug", folder.getName())
        args.putString("name.hint", getString(StringRes.nameHint))
        host.arguments = args
        host.setTargetFragment(this, 201)
        DialogHelper.showChildDialog(this, host)
    }

    open fun openFolder(folderItem: WPItem) {
        showFolder(folderItem)
    }

    fun openFolderPicker(selected: ArrayList<WPItem>, basePathName: String) {
        val restoreHost = ChoiceHost()
        val args = Bundle()
        // The picker starts at the top level (-1) and reports back through loadItems and
        // moveToFolder.
        args.putLong("folderId", -1L)
        args.putString("title", getString(ResourceIds2.pickFolderTitle))
        args.putString("base_path_name", basePathName)
        restoreHost.arguments = args
        restoreHost.setTargetFragment(this, 0x12e)

        DialogHelper.showChildDialog(this, restoreHost)
    }

    fun hasSelectedFolders() = selectedFolders.size > 0

    /**
     * Reloads the data
     */
    open fun reload() {
        // No callback is passed, so checked rows are not restored after this reload.
        queryItems("parentId =?", arrayOf(folderItemId.toString()), null)
    }

    private fun applyLocation(ctx: Context, location: Location, addressTxt: String?) {
        // A null or blank address falls back to the formatted coordinates of the location.
        val txt = if (addressTxt.isNullOrBlank()) {
            coordStringProvider.formatLocationWithContext(ctx, location, " ")
        } else {
            addressTxt
        }

        tvLocation.text = txt
        locContainer.visibility = View.VISIBLE
    }

    abstract fun formatCount(count: Int): String?

    abstract fun loadItemsByIds(filterIds: LongArray): List<WPItem>?

    abstract fun loadChildren(parentID: Long): List<WPItem>?

    abstract fun queryItems(selection: String, selectionArgs: Array<String>, callback: QueryCallback?)

    /**
     * Go back to the root folder.
     */
    private fun goToRoot() {
        // Reverses showFolder: it slides the folder borders out and hides them, brings back the
        // default empty text, and reloads the root.
        val activity = this.activity ?: return
        // animate folderBorderRight and folderBorderLeft

        val slideOutAnim = ViewAnimator2.loadAnimation(activity, AnimRes.slideOut)
        val slideInAnim = ViewAnimator2.loadAnimation(activity, AnimRes.slideIn)
        slideInAnim.startTime = -1

        frameLayout.animation = slideInAnim

        folderBorderLeft.animation = slideOutAnim
        folderBorderLeft.visibility = View.GONE

        folderBorderRight?.let {
            it.animation = slideOutAnim
            it.visibility = View.GONE
        }

        emptyTextRes = defaultEmptyTextRes

        listRoot.postInvalidate()

        folderItemId = -1L
        // folderItemId is reset before the query, so saved state and onPrepareOptionsMenu see the
        // top level.
        queryItems("parentId =?", arrayOf("-1"), object : QueryCallback {
            override fun onQueryDone() {
                restoreCheckedState()
            }
        })
    }

    /** Whether this list adds items to the options menu. */
    open fun showsOptionsMenu(): Boolean = true

    /** The items in the folder [folderId]. */
    open fun childrenOf(folderId: Long): List<WPItem>? = loadChildren(folderId)

    /** Move the selected items into the folder [folderId] (-1: the top level). */
    open fun moveSelectedItemsToFolder(folderId: Long) {}

    /** A name entered in the [ItemSelectionHost] (new folder, rename) for the action [actionCode]. */
    open fun onItemActionConfirmed(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {}

    /** [ItemSelectionHost.ItemSelectionListener]: the entered name. */
    fun onDialogResult(action: Int, name: String, ids: LongArray?, extras: Bundle?) =
        onItemActionConfirmed(action, name, ids, extras)

    /** [ChoiceHost.ChoiceListener]: the folders in the folder [folderId]. */
    fun loadItems(folderId: Long): List<WPItem> = childrenOf(folderId)?.filter { it.isVisible() } ?: emptyList()

    /** [ChoiceHost.ChoiceListener]: the picked folder. */
    fun moveToFolder(folderId: Long) = moveSelectedItemsToFolder(folderId)

    /**
     * Called by the subclass after queryItems has filled the list. It is used to re-check rows
     * from the selections.
     */
    interface QueryCallback {

        /**
         * Callback for post data loading steps.
         */
        fun onQueryDone()
    }

    /**
     * Action mode for the list. noFolderActions are disabled while any folder is selected, and
     * singleSelectionActions go to the base callback.
     */
    abstract inner class FolderActionModeCallback(
        private val noFolderActions: List<Int>,
        singleSelectionActions: List<Int>
    ) :
        ActionModeCallback(singleSelectionActions) {

        /**
         * Set an action to enabled or disabled.
         */
        protected fun setItemEnabled(menu: Menu, itemId: Int, enabled: Boolean) {
            menu.findItem(itemId)?.let { item ->
                item.isEnabled = enabled
            }
        }

        /**
         * 200 opens the delete confirmation. 201 renames when exactly one folder is selected,
         * otherwise unlinks when exactly one item is selected, and then always ends the action
         * mode.
         */
        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {

            return when (item.itemId) {
                200 -> {
                    startConfirmation()
                    true
                }
                201 -> {
                    if (selectedFolders.size == 1) {
                        val folderItem = selectedFolders[0]
                        editFolderName(folderItem)
                    } else if (selectedItems.size == 1) {
                        unlinkItem(selectedItems[0])
                    }

                    // Finishing calls onDestroyActionMode, which clears both selections.
                    actionMode.finish()
                    true
                }

                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            // Ending the mode clears both selections, so later restoreCheckedState calls check
            // nothing until rows are chosen again.
            selectedFolders.clear()
            selectedItems.clear()
        }

        /**
         * Enable or disable the actions depending on the current selection.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // True only when exactly one item is selected. It enables or disables each action id
            // listed in items.
            val hasSelectedItems = selectedItems.size == 1

            items?.forEach { actionId ->
                setItemEnabled(menu, actionId, hasSelectedItems)
            }

            menu.findItem(201)?.let { item ->
                item.isEnabled = (getCheckedItemIds2().size == 1)
            }

            // Confirmation is enabled for a selection of items with no folders, or for one folder
            // whose selected items all pass isSelectionInFolder.
            menu.findItem(200)?.let { item ->
                val hasNoSelection = (selectedFolders.size == 0 && selectedItems.size > 0)
                item.isEnabled = hasNoSelection
                if (!hasNoSelection) {
                    item.isEnabled = selectedFolders.size == 1 && isSelectionInFolder()
                }
            }

            // This runs last, so it overrides any enabling above for the actions that cannot apply
            // to folders.
            if (hasSelectedFolders()) {
                noFolderActions.forEach { actionId ->
                    menu.findItem(actionId)?.let { item ->
                        item.isEnabled = false
                    }
                }
            }

            return true
        }
    }

    /**
     * Equality implementation of 'WPItem'
     */
    class ItemIdEquality : ItemSelection.ItemEquality {
        /**
         * Both arguments are cast to WPItem, and two items are equal exactly when their ids match.
         */
        override fun areEqual(o1: Any?, o2: Any?) = areSameItem(o1 as WPItem, o2 as WPItem)

        fun areSameItem(o0: WPItem, o1: WPItem) = o0.id == o1.id
    }

    companion object {
        /**
         * Options menu ids checked in onPrepareOptionsMenu. MENU_ADD_FOLDER is also the request
         * code of the new-folder dialog.
         */
        const val MENU_ADD_FOLDER = 120
        const val MENU_SORT_ASC_NAME = 131
        const val MENU_SORT_DESC_NAME = 132
        const val MENU_SORT_DIST_FROM_CURR = 133
    }
}
