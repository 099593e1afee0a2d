/*
 * Backs a waypoint list screen with a repository and a LiveData of loaded items. Rename, delete,
 * reparent and create write to the repository and then call reload(). reload() queries the
 * children of holderItem(), or of -1 when there is none, on the IO dispatcher, sorts them and sets
 * the empty-state text. Selection state comes from the base class; rename, delete and reparent
 * clear it when they finish.
 */
package app.route.list

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import app.db.WayPointRepository
import app.route.GeoPoint
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.RouteCache as WayPointStore
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the waypoint list.
 */
class WaypointListViewModel(app: Application) : BaseListViewModel<WayPoint>(app) {

    private val repository = WayPointRepository.getOrCreate(app.applicationContext)

    private val title = app.getString(ResourceIds2.waypoints)

    private val items = MutableLiveData<ArrayList<WayPoint>>()

    fun toListItem(item: WayPoint): GeoPoint {
        return item.getGeoPoint()
    }

    /**
     * Applies the given parentId to all currently selected waypoints.
     *
     * @param parentId The id of the parent the waypoints should belong to.
     */
    override fun reparent(parentId: Long) {
        // With nothing selected, this returns before querying, and the selection is not cleared.
        if (selectedIds().isEmpty()) return

        val ids = selectedIds().toLongArray()

        // The parent id is written into each waypoint's timestamp field before the batch update.
        // If the repository returns null, nothing is updated or reloaded, but the selection is
        // still cleared below.
        repository.getWayPointsByIds(ids)?.let { waypoints ->
            waypoints.forEach { it.timestamp = parentId }
            repository.updateWayPoints(waypoints)
            reload()
        }
        clearSelection()
    }

    override fun renameItem(id: Long, newName: String) {
        // The write runs on the IO dispatcher, so reload() and clearSelection() run only after the
        // new name is stored.
        scope.launch {
            withContext(Dispatchers.IO) {
                val cv = ContentValues().apply {
                    // Only the name column is changed.
                    put("name", newName)
                }
                repository.updateValues(id, cv)
            }
            reload()
            clearSelection()
        }
    }

    /**
     * Live data of the loaded waypoints.
     */
    override fun getItems(): MutableLiveData<ArrayList<WayPoint>> {
        return items
    }

    override fun getTitle(): String = title

    override fun formatItemCount(count: Int): String {
        return resources.getQuantityString(
            StyleResourceIds.waypointCount, count, count)
    }

    override fun dateOf(item: WayPoint) = item.getTime()

    override fun pointOf(item: WayPoint): GeoPoint {
        return toListItem(item)
    }

    /**
     * The parent id is passed as a bound string argument; orderBy may be null.
     */
    override fun queryChildren(parentId: Long, orderBy: String?): List<WayPoint> {
        return repository.queryWayPoints(
            "parentId =?",
            arrayOf(parentId.toString()), orderBy
        )
    }

    /**
     * Selects all visible waypoints and all waypoints whose timestamp is -1.
     */
    fun refreshSelection() {
        // Visible items go into the highlight ids, and hidden items with timestamp -1 go into the
        // selected ids. Both kinds are collected in selIds. For example, with one visible item,
        // one hidden item with timestamp -1 and one with timestamp 5, selIds ends with two ids.
        val tmp = items.value
        if (tmp != null) {
            val selIds = HashSet<Long>()
            val itemIt = tmp.iterator()
            while (itemIt.hasNext()) {
                val nItem = itemIt.next()
                if (nItem.isVisible()) {
                    getHighlightIds().add(nItem.id)
                    selIds.add(nItem.id)
                } else {
                    if (nItem.timestamp == -1L) {
                        selectedIds().add(nItem.id)
                        selIds.add(nItem.id)
                    }
                }
            }

            // When no item matched, the selection, title and list are left untouched.
            if (selIds.isNotEmpty()) {
                updateSelection(selIds, null)
                // The count comes from selectedIds() after updateSelection, not from selIds.
                getActionModeTitle().value = formatItemCount(selectedIds().size)

                reload()
            }
        }
    }

    /**
     * Add a new waypoint to the database.
     */
    override fun createFolder(name: String) {
        // Unlike rename and delete, the insert runs synchronously on the caller's thread.
        val wp = WayPointRepository.createWayPoint(getApplication<Application>().applicationContext, name)
        repository.insertWayPoint(wp)
        reload()
    }

    override fun deleteSelected() {
        scope.launch {
            withContext(Dispatchers.IO) {
                val merged = selectedIds()
                repository.deleteWayPointsByIds(merged.toLongArray())

                // Deleted ids are appended to WayPointStore.primaryList, which is created first if
                // it is null.
                if (WayPointStore.primaryList == null) {
                    WayPointStore.primaryList = arrayListOf()

                }

                selectedIds().forEach {
                    WayPointStore.primaryList?.add(it)
                }
            }

            // clearSelection() runs only after the IO block, so the selected ids are still
            // available while they are deleted and copied.
            reload()
            clearSelection()
        }
    }

    /**
     * Load all waypoints from the database that belong to the given parent (current item).
     */
    override fun reload() {
        scope.launch {
            val app = getApplication<Application>()
            val actx = app.applicationContext

            emptyTextData().value = actx.getString(AppResources2.StringRes.loading)

            val res = withContext(Dispatchers.IO) {
                // Without a holder item, waypoints whose parentId is -1 are loaded.
                val belongsTo = holderItem()?.id ?: -1L
                val res = repository.queryWayPoints(
                    "parentId =?",
                    arrayOf(belongsTo.toString())
                )
                // setItemList receives the unsorted result while still on the IO dispatcher.
                setItemList(res)
                res
            }

            // The empty-state message depends on whether a holder item exists.
            if (res.isNotEmpty()) {
                sortItems(res, sortOrder)
                emptyTextData().value = ""
            } else {
                emptyTextData().value = actx.getString(
                    if (holderItem() == null) ResourceIds2.noWaypoints else AppResources2.StringRes.folderEmpty
                )
            }

            // This is set even when the result is empty, so observers also receive an empty list.
            items.value = res
        }
    }

}
