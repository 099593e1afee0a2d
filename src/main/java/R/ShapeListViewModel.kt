package R

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.TextUnit
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import app.dialogs.ItemActionFragment
import app.tiles.IconCache
import app.resources.ResourceIdsF
import app.resources.ResourceIdsH
import app.route.list.SortOrder
import app.util.AltSorter
import app.util.ChainedComparator
import app.util.DateFormatter
import app.util.DefaultSorter
import app.util.DialogHelper
import app.util.DistanceTrackListAlt
import app.util.GeoDistance
import app.util.LastKnownLocator
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.RouteCache as WayPointStore
import app.geo.features.FeatureCollection
import app.jpc.ui.MapConfig
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the shape list, including its single/multi-select modes.
 */
class ShapeListViewModel(app: Application): AndroidViewModel(app) {
    internal val shapeManager = ShapeStore.getOrCreate(app.applicationContext)
    private val skipThumbnails: Boolean = AppHelper.isDebugMode()

    // Indicates whether the list is currently loading data
    val isLoading = mutableStateOf(true)

    // The entire list of shapes displayed in the list
    val shapeList = mutableStateListOf<TimedLocationItem>()

    // The selected shape
    val selectedShape = mutableStateOf<TimedLocationItem?>(null)

    // The shape currently opened; its details are loaded asynchronously
    val currentShape = mutableStateOf<TimedLocationItem?>(null)

    // Details loaded for the current shape
    val currentFeatures = mutableStateOf<FeatureCollection?>(null)
    val currentMapConfig = mutableStateOf<MapConfig?>(null)

    // Track multi-select mode and selected shapes
    val multiSelectMode = mutableStateOf(false)
    val selectedShapes = mutableStateListOf<TimedLocationItem>()

    // Item editing
    val editedShape = mutableStateOf<TimedLocationItem?>(null) // The selected item
    val statusMessage = mutableStateOf<String?>(null) // Status message describing the selection
    val editName = mutableStateOf("") // For editing the name of the selected item
    val editDescription = mutableStateOf("") // For editing the description of the selected item
    val folderDialogOpen = mutableStateOf(false) // Track state of dialog for creating a folder

    val showDialog = mutableStateOf(false)
    val selectAllVisible = mutableStateOf(false)
    val showExportDialog = mutableStateOf(false)
    val showEditDialog = mutableStateOf(false)

    // For date/time formatting, caching the formatted times
    private val formattedTimes = HashMap<TimedLocationItem, String>()
    private val scope = CoroutineScope(Dispatchers.Main) // coroutines scope for async operations

    private val thumbnailLoader = IconCache(app.applicationContext)
    private val thumbnailCache = mutableStateMapOf<Long, Bitmap>()
    /**
     * Only visible selected items count as folders.
     */
    private fun countFolders(): Int = selectedShapes.filter { it.isVisible() }.count()
    private fun countItems(): Int {
        return if (multiSelectMode.value) {
            // Visible items count as folders and add their child count, and other items add 1. For
            // example, folders with 3 and 5 children plus one plain item give 9.
            selectedShapes.fold(0) { acc, it ->
                if (it.isVisible()) {
                    acc + shapeManager.countChildren(it.id)
                } else {
                    acc + 1
                }
            }
        } else {
            // Outside multi-select mode the count is always 0, so the title and canShowCount
            // report no items.
            0
        }
    }

    private fun isEditChanged(shapeInfo: TimedLocationItem) =
        shapeInfo.getName() != editName.value.trim() || shapeInfo.label != editDescription.value.trim()

    val canShowCount = mutableStateOf(false)

    /**
     * The last known location of the user's device.
     */
    private var lastLocation: Location? =
        LastKnownLocator.getLastKnownLocation(app.applicationContext)

    /**
     * The current sort order of the list.
     */
    val sortOrder = mutableStateOf(SortOrder.Date)

    /**
     * Preferences used internally within this class.
     */
    private lateinit var privatePrefs: SharedPreferences

    /**
     * The current map center.
     */
    private val mapCenter: AGeoPoint = with(PreferenceManager.getDefaultSharedPreferences(app.applicationContext)) {
        // The map center is stored as E6 integers and read once at construction. Missing keys give
        // the point (0, 0).
        val latE6 = getInt("map.lat", 0)
        val lonE6 = getInt("map.lon", 0)
        AGeoPoint(AGeoPoint.fromE6(latE6), AGeoPoint.fromE6(lonE6))
    }

    private val distanceCalc = GeoDistance()

    /**
     * Update distances to the map center and current location.
     */
    internal fun updateDistances(newList: List<TimedLocationItem>) {
        if (newList.isEmpty()) {
            return
        }
        // Only items that are not visible and have a location get distances. The "dist" and
        // "distMapCenter" keys must match the keys passed to DistanceTrackListAlt in
        // createComparator.
        for (it in newList) {
            if (!it.isVisible()) {
                val loc = it.location
                if (loc != null) {
                    // "dist" is set only when a device location was known at construction, so a
                    // device-distance sort may see items without it.
                    lastLocation?.also { knownLoc ->
                        val locDist = distanceCalc.locationDistance(knownLoc, loc)
                        it.putExtra("dist", locDist)
                    }
                    it.putExtra("distMapCenter", distanceCalc.distancePointToLocation(mapCenter, loc))
                }
            }
        }
    }

    /**
     * Sort the list according to the current sort order.
     */
    internal fun sortList(list: List<TimedLocationItem>): List<TimedLocationItem> =
        list.sortedWith(createComparator(this))

    /**
     * Get the currently active shape.
     */
    private fun getActiveShape(): TimedLocationItem? {
        // In multi-select mode the first selected item is used, even if a shape is open.
        return if (multiSelectMode.value) {
            selectedShapes.firstOrNull()
        } else {
            currentShape.value
        }
    }

    private fun hasLocation() = lastLocation != null

    /**
     * Find a shape by id from the store.
     */
    fun getShapeById(id: Long) = shapeManager.findItems(longArrayOf(id)).firstOrNull()

    /**
     * Load a thumbnail image for the specified shape.
     *
     * @param ctx Context to use for loading the image.
     * @param shapeInfo The shape to load the thumbnail for.
     */
    fun loadThumbnail(ctx: Context, shapeInfo: TimedLocationItem): Bitmap? {
        // When AppHelper.isDebugMode() returned true at construction, this always returns null.
        if (skipThumbnails) {
            return null
        }
        // On a miss the loader's return value is passed through, and its callback fills the cache
        // later. Null bitmaps are never cached, so they are retried on the next call. The cache is
        // observable state, so readers recompose when the callback adds an entry.
        return if (thumbnailCache.contains(shapeInfo.id)) {
            thumbnailCache[shapeInfo.id]
        } else {
            thumbnailLoader.loadIcon(ctx, shapeInfo.id) { id, bitmap ->
                if (bitmap != null) thumbnailCache[id] = bitmap
            }
        }
    }

    /**
     * Format the time of a shape for display, caching the result.
     *
     * @param shapeInfo The shape for which to format the date.
     */
    fun formatTime(shapeInfo: TimedLocationItem): String {
        val s = formattedTimes[shapeInfo]
        if (s == null) {
            val t = DateFormatter(getApplication()).formatTime(shapeInfo.time)
            formattedTimes[shapeInfo] = t

            return t
        } else {
            return s
        }
    }

    /**
     * Build the title text and its size for the current selection state.
     *
     * @param ctx The context to use for getting localized strings.
     * @return The title text together with its text size.
     */
    fun buildTitle(ctx: Context): Pair<String, TextUnit> {
        // While a shape is open the title stays empty, whatever the selection state.
        return if (currentShape.value != null) {
            // A shape is open, the title stays empty
            Pair("", TextUnit.Unspecified)
        } else {
            if (multiSelectMode.value) {
                // In multi-select mode, show the number of selected items
                val count = countItems()
                Pair(count.toString(), TextUnit.Unspecified)
            } else {
                Pair(ctx.getString(ResourceIdsH.L0), TextUnit.Unspecified)
            }
        }
    }

    /**
     * Select a single item in the list, causing the list to enter multi-select mode.
     *
     * @param shapeItem The item to be selected.
     */
    fun selectSingle(shapeItem: TimedLocationItem) {
        // While multi-select mode is on, the existing selection is kept and this call does
        // nothing.
        if (multiSelectMode.value) {
            return
        }

        selectedShapes.clear()
        selectedShapes.add(shapeItem)
        multiSelectMode.value = true
        updateSelectionState()
    }

    /**
     * Restore the last-used sort order of this list from preferences.
     *
     * @param act The activity to use to get preferences.
     */
    fun restoreSortOrder(act: Activity) {
        privatePrefs = act.getPreferences(Context.MODE_PRIVATE)
        // A missing key gives 0, the first SortOrder entry.
        sortOrder.value = SortOrder.entries[privatePrefs.getInt("sortOrder", 0)]

        reloadShapes()
    }

    /**
     * Set the currently-selected shape.
     *
     * @param shapeInfo The shape to be selected.
     */
    fun selectShape(shapeInfo: TimedLocationItem?) {
        selectedShape.value = shapeInfo
        reloadShapes()
    }

    /**
     * Set the current shape.
     *
     * @param ctx Context used to load the shape's details.
     * @param shapeInfo The new current shape.
     */
    fun setCurrentShape(ctx: Context, shapeInfo: TimedLocationItem?) {
        // currentShape is set before the details load, so the UI switches at once while
        // currentFeatures still holds null or older details.
        currentShape.value = shapeInfo

        if (shapeInfo != null) {
            CoroutineScope(Dispatchers.Main).launch(block = LoadItemContinuation(ctx, this, shapeInfo))
        } else {
            // Clearing the shape drops its details, so formatMetrics returns an empty string.
            currentFeatures.value = null
            currentMapConfig.value = null
        }
    }

    /**
     * Update the status message describing the selected items and folders.
     *
     * @param ctx The activity context.
     */
    fun updateStatusMessage(ctx: Context) {
        val items = countItems()
        val folders = countFolders()
        // Without folders only the item count is shown. Otherwise the folder count follows it in
        // parentheses, and both use plural resources.
        if (folders == 0) {
            val itemCount = ctx.resources.getQuantityString(ResourceIdsF.shapeItemCount, items, items)
            statusMessage.value = ctx.getString(ResourceIds2.B4, itemCount)
        } else {
            val itemCount = ctx.resources.getQuantityString(ResourceIdsF.shapeItemCount, items, items)
            val folderCount = ctx.resources.getQuantityString(StyleResourceIds.c, folders, folders)
            statusMessage.value = ctx.getString(ResourceIds2.B4, "$itemCount ($folderCount)")
        }
    }

    /**
     * Open the current shape, or else the first selected one, in the shape viewer.
     *
     * @param ctx The activity context.
     */
    fun openInViewer(ctx: Context) {
        // The open shape takes precedence over the selection. With neither, nothing is started.
        val shapeId = (currentShape.value ?: selectedShapes.firstOrNull())?.id ?: return
        ctx.startActivity(Intent(ctx, MapAppSpecificsProvider.get(ctx).getMapActivityClass()).apply {
            action = Intent.ACTION_VIEW
            putExtra("com.miberen.view.what", "com.miberen.view.vector_ft")
            putExtra("shapeId", shapeId)
        })
    }

    /**
     * Start editing the currently-selected shape.
     */
    fun startEdit() {
        val shapeInfo = getActiveShape() ?: return

        editName.value = shapeInfo.getName()
        // A null label is edited as an empty string.
        editDescription.value = shapeInfo.label ?: ""
        editedShape.value = shapeInfo
    }

    /**
     * Exit multi-select mode, if possible.
     */
    fun exitMultiSelect() {
        if (multiSelectMode.value) {
            selectedShapes.clear()
            multiSelectMode.value = false
        }
    }

    /**
     * Save the edited item in the shape manager.
     */
    fun saveEdit() {
        editedShape.value?.also {
            // Only a change in the trimmed name or description causes a write. The untrimmed text
            // is what gets stored.
            if (isEditChanged(it)) {
                shapeManager.updateItemInfo(it.id, editName.value, editDescription.value)
                it.setName(editName.value)
                it.label = editDescription.value
                reloadShapes() // the list holds its own copies of the items: show the new name
            }
            editedShape.value = null
        }
        // Multi-select mode is left even when nothing was being edited.
        multiSelectMode.value = false
    }

    /**
     * Toggle the visibility of the specified shape.
     *
     * @param shapeInfo The shape for which visibility should be toggled.
     */
    fun toggleShapeVisibility(shapeInfo: TimedLocationItem) {
        // The read-only flag is flipped on the item before the background step. The item is made
        // current and its pin state updated only after that step finishes.
        shapeInfo.setReadOnly(!shapeInfo.isReadOnly())

        scope.launch {
            withContext(Dispatchers.IO, RemoveItemContinuation(this@ShapeListViewModel, shapeInfo))
            currentShape.value = shapeInfo
            WayPointStore.updateShapePinState(shapeInfo)

            reloadShapes()
        }
    }

    /**
     * Toggle whether the specified shape is selected.
     *
     * @param shapeInfo The shape to be added to or removed from the list of selected shapes.
     */
    fun toggleSelection(shapeInfo: TimedLocationItem) {
        if (selectedShapes.contains(shapeInfo)) {
            selectedShapes.remove(shapeInfo)
            // Removing the last selected item leaves multi-select mode.
            if (selectedShapes.isEmpty()) {
                multiSelectMode.value = false
            }
            updateSelectionState()
        } else {
            selectedShapes.add(shapeInfo)

            // Update the state that depends on the selection
            updateSelectionState()
        }
    }

    /**
     * Set the sort order for the list.
     *
     * @param newSortOrder The sort order to use going forward.
     */
    fun setSortOrder(newSortOrder: SortOrder) {
        // The same order needs no resort.
        if (sortOrder.value == newSortOrder) {
            return
        }

        sortOrder.value = newSortOrder
        scope.launch {
            // The snapshot is built on the Default dispatcher, and the list is replaced only back
            // on the main thread.
            val newList = withContext(Dispatchers.Default, ListSnapshotContinuation(this@ShapeListViewModel))

            shapeList.clear()
            shapeList.addAll(newList)
        }
    }

    /**
     * Create a folder in the shape manager.
     *
     * @param c The context to use for accessing resources.
     * @param newFolderName The name of the folder to create.
     */
    fun createFolder(c: Context, newFolderName: String) {
        val folderName = AtomicReference<String?>(newFolderName)
        // Blank or whitespace-only names are replaced by the default folder name from resources.
        if (newFolderName.isBlank()) {
            folderName.set(c.getString(ResourceIds2.i3))
        }

        scope.launch {
            withContext(Dispatchers.IO, InsertRecordContinuation(this@ShapeListViewModel, c, folderName))

            reloadShapes()
            // The dialog closes only after the insert and the reload have been started.
            folderDialogOpen.value = false
        }
    }

    /**
     * Save the list, then leave multi-select mode, clear the selection and reload the shapes.
     */
    fun resetSelection() {
        scope.launch {
            // The list is saved on the IO dispatcher before the selection state is cleared on the
            // main thread.
            withContext(Dispatchers.IO, SaveListContinuation(this@ShapeListViewModel))

            statusMessage.value = null
            multiSelectMode.value = false
            selectedShapes.clear()
            reloadShapes()
        }
    }

    /**
     * Export the selected shapes using the specified activity.
     *
     * @param act The activity to use for display the dialog fragment for managing the export.
     * @param exportOnly Whether the dialog is opened for export only.
     */
    fun exportSelected(act: FragmentActivity, exportOnly: Boolean = false) {
        val items = selectedShapes.map { it.id }

        // With no selected items, no dialog is shown.
        if (items.isEmpty()) {
            return
        }

        val dialog = ItemActionFragment()
        val args = Bundle()

        if (exportOnly) {
            args.putBoolean("export_only", true)
        }

        args.putInt("dbItemType", 10)
        args.putLongArray("dbItemIDs", items.toLongArray())
        dialog.arguments = args

        DialogHelper.showDialogSafely(act, dialog)
    }

    /**
     * Update the state that depends on the selection: whether the selection contains folders
     * and whether any items are selected.
     */
    private fun updateSelectionState() {
        val containsFolder = selectedShapes.any { it.isVisible() }
        // Select-all is offered only while no folder is selected.
        selectAllVisible.value = !containsFolder
        canShowCount.value = countItems() > 0
    }

    /**
     * Asynchronously reload the list of shapes, and update the reload indicator state while doing that.
     */
    fun reloadShapes() {
        // Overlapping calls are not cancelled, so whichever load finishes last decides the list
        // contents.
        scope.launch {
            isLoading.value = true

            val items = withContext(Dispatchers.IO, LoadChildrenContinuation(this@ShapeListViewModel))

            // The list is replaced as a whole, so items held elsewhere are not updated in place.
            shapeList.clear()
            shapeList.addAll(items)
            isLoading.value = false
        }
    }

    fun getSortOptions(): List<SortOrder> {
        val options = mutableListOf(SortOrder.Date, SortOrder.Name)
        // The order is always Date, Name, device distance when a location is known, then
        // map-center distance.
        if (hasLocation()) {
            options += SortOrder.DistanceDeviceLocation
        }
        options += SortOrder.DistanceMapCenter
        return options
    }

    // the dialogs and modes the list screen asks for
    val showInfoDialog = mutableStateOf(false)
    val showSortOrderDialog = mutableStateOf(false)
    val showDrawArea = mutableStateOf(false)
    val showPreview = mutableStateOf(false)

    /** Points, paths and polygons of the shape shown ([currentFeatures]), as the feature collection describes them. */
    fun formatMetrics(item: TimedLocationItem): String =
        currentFeatures.value?.takeIf { currentShape.value?.id == item.id }?.getDescription(getApplication()) ?: ""

    override fun onCleared() {
        super.onCleared()

        // privatePrefs is assigned only in restoreSortOrder, so that method must have run before
        // the ViewModel is cleared.
        privatePrefs.edit {
            // The ordinal is what restoreSortOrder reads back as an index into SortOrder.entries,
            // so reordering the enum changes which order a stored value restores.
            putInt("sortOrder", sortOrder.value.ordinal)
        }
    }

    companion object {
        private fun createComparator(vm: ShapeListViewModel): ChainedComparator {
            return when (vm.sortOrder.value) {
                SortOrder.Name -> AltSorter()
                SortOrder.Date -> DefaultSorter()
                SortOrder.DistanceDeviceLocation -> DistanceTrackListAlt("dist")
                SortOrder.DistanceMapCenter -> DistanceTrackListAlt("distMapCenter")
                else -> AltSorter()
            }
        }
    }
}
