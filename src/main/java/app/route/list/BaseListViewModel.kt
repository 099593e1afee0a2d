package app.route.list

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.route.GeoPoint
import androidx.preference.PreferenceManager
import app.util.GeoUtils
import app.util.LastKnownLocator
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.NamedItem
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the view models of the item lists (routes, tracks, waypoints): items of the current
 * folder, folder navigation, selection, sort order and scroll position.
 *
 * @param T the type of the listed items.
 */
abstract class BaseListViewModel<T : NamedItem>(app: Application) : AndroidViewModel(app) {

    protected val scope: CoroutineScope
        get() = viewModelScope

    protected val resources: Resources
        get() = getApplication<Application>().resources

    /** Text shown when the list is empty (or while loading). */
    val statusMessage = MutableLiveData<String?>()

    private val holderPanelVisible = MutableLiveData(false)

    private val actionModeTitle = MutableLiveData<String?>()

    private val lastLocation = MutableLiveData<String?>()

    /** The folder whose children are listed; null for the root. */
    var parentRoute: T? = null
        private set

    private var itemList: List<T> = emptyList()

    /** The ids of the selected items in the order of selection. */
    val selectedIds = LinkedHashSet<Long>()

    /** The ids of the items shown on the map. */
    private val highlightIds = HashSet<Long>()

    private var currentSortOrder = SortOrder.Date

    val sortOrder: SortOrder
        get() = currentSortOrder

    /** First visible list position, restored when the list is shown again. */
    var scrollPosition = 0

    /** The map center, reference for [SortOrder.DistanceMapCenter]. */
    var mapCenter: GeoPoint? = null

    /** The device location, reference for [SortOrder.DistanceDeviceLocation]. */
    var deviceLocation: GeoPoint? = null

    init {
        // the references of the distance orders: the last known location, and the map centre the map screen keeps
        LastKnownLocator.getLastKnownLocation(app)?.let { deviceLocation = AGeoPoint.fromLocation(it) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        if (prefs.contains("map.lat")) {
            mapCenter = AGeoPoint(AGeoPoint.fromE6(prefs.getInt("map.lat", 0)), AGeoPoint.fromE6(prefs.getInt("map.lon", 0)))
        }
    }

    /** The items of the current folder. */
    abstract fun getItems(): LiveData<out List<T?>?>

    abstract fun getTitle(): String

    /** Text for the given number of items. */
    abstract fun formatItemCount(count: Int): String

    /** The location of the item, used for sorting by distance. */
    abstract fun pointOf(item: T): GeoPoint?

    /** The item's date, used for sorting by date (the stores keep the parent folder in [NamedItem.timestamp]). */
    abstract fun dateOf(item: T): Long

    /** Load the children of the given folder. */
    abstract fun queryChildren(parentId: Long, orderBy: String?): List<T>

    /** Reload the items of the current folder. */
    abstract fun reload()

    abstract fun renameItem(id: Long, newName: String)

    /** Move the selected items to the given folder. */
    abstract fun reparent(parentId: Long)

    /** Create a folder with the given name. */
    abstract fun createFolder(name: String)

    /** Delete the selected items. */
    abstract fun deleteSelected()

    fun emptyTextData(): MutableLiveData<String?> = statusMessage

    fun holderPanelVisible(): LiveData<Boolean> = holderPanelVisible

    fun getActionModeTitle(): MutableLiveData<String?> = actionModeTitle

    fun lastLocation(): LiveData<String?> = lastLocation

    fun setItemList(list: List<T>) {
        itemList = list
    }

    fun getItem(id: Long): T? = itemList.find { it.getId() == id }

    fun findItem(id: Long): T? = getItem(id)

    fun hasItems(): Boolean = itemList.isNotEmpty()

    fun hasLocation(): Boolean = deviceLocation != null

    fun holderItem(): T? = parentRoute

    fun sortOrder(): SortOrder = currentSortOrder

    fun scrollPosition(): Int = scrollPosition

    fun selectedIds(): MutableSet<Long> = selectedIds

    fun getHighlightIds(): MutableSet<Long> = highlightIds

    /** The selected items that are no folders. */
    fun selectedItemIds(): List<Long> = selectedIds.filter { id -> getItem(id)?.let { isFolder(it) } != true }

    /** The selected folders. */
    fun selectedGroupIds(): List<Long> = selectedIds.filter { id -> getItem(id)?.let { isFolder(it) } == true }

    /** Whether the item is a folder; the stores keep folders as visible items (itemType 1). */
    open fun isFolder(item: T): Boolean = item.isVisible()

    /** Open the given folder (null: the root) and load its children. */
    fun setHolderItem(item: T?) {
        parentRoute = item
        holderPanelVisible.value = item != null
        clearSelection()
        reload()
    }

    fun setSortOrder(order: SortOrder) {
        if (order == currentSortOrder) return
        currentSortOrder = order
        reload()
    }

    fun refresh() {
        reload()
    }

    fun getCurrentOrder(): List<Long> = selectedIds.toList()

    fun updateSelection(ids: Set<Long>, clickedItem: T?) {
        selectedIds.clear()
        selectedIds.addAll(ids)
        actionModeTitle.value = if (selectedIds.isEmpty()) null else formatItemCount(selectedIds.size)
    }

    fun clearSelection() {
        selectedIds.clear()
        actionModeTitle.value = null
    }

    /**
     * Sort the items by name, date (newest first) or distance from the map center or device location.
     * Other orders are up to the subclasses.
     */
    open fun sortItems(items: ArrayList<T>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.Name -> items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.getName() })
            SortOrder.Date -> items.sortByDescending { dateOf(it) }
            SortOrder.DistanceMapCenter -> sortByDistance(items, mapCenter)
            SortOrder.DistanceDeviceLocation -> sortByDistance(items, deviceLocation)
            else -> {}
        }
    }

    private fun sortByDistance(items: ArrayList<T>, ref: GeoPoint?) {
        if (ref == null) return
        items.sortBy { item ->
            pointOf(item)?.let { GeoUtils.distanceBetween(ref, it) } ?: Double.MAX_VALUE
        }
    }
}
