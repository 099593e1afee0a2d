/*
 * Backs a list screen of saved routes and folders: it loads the children of the current folder
 * from the route database, sorts them and publishes them through LiveData with a status message.
 * Each change (rename, edit, copy, move, delete) updates the database first, then calls reload to
 * refresh the list, and usually clears the selection afterwards. Database work in coroutines runs
 * on the IO dispatcher, and status and list values are set once that work returns.
 */
package app.route.list

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import app.db.RouteDatabase
import com.miberen.mapapp.R.string as StringRes
import app.route.GeoPoint
import app.route.RouteInfo
import app.util.ChainedComparator
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sign

class RouteListViewModel(app: Application) : BaseListViewModel<RouteInfo>(app) {

    private val repository = RouteDatabase.getOrCreate(app.applicationContext)
    private val title = app.getString(ResourceIds2.routes)
    private val items = MutableLiveData<ArrayList<RouteInfo>?>()

    override fun getItems() = items
    override fun getTitle() = title

    override fun formatItemCount(count: Int): String {
        return resources.getQuantityString(StyleResourceIds.routesCount, count, count)
    }

    override fun isFolder(item: RouteInfo) = item.isFolder

    override fun dateOf(item: RouteInfo) = item.startTime

    override fun pointOf(item: RouteInfo): GeoPoint? {
        // A route with no stored start point falls back to latitude and longitude 0.0, so this
        // never returns null.
        return repository.getStartPoint(item.id) ?: AGeoPoint(0.0, 0.0)
    }

    /**
     * The parent id goes in as a bound selection argument, and orderBy is passed through
     * unchanged, so null leaves the order to the database.
     */
    override fun queryChildren(parentId: Long, orderBy: String?): ArrayList<RouteInfo> {
        return repository.queryRoutes(
            "parentId =?",
            arrayOf("$parentId"),
            orderBy,
            null
        )
    }

    override fun reload() {
        scope.launch {
            val ctx = getApplication<Application>().applicationContext
            statusMessage.value = ctx.getString(StringRes.loading)
            val list = withContext(Dispatchers.IO) {
                // When no parent route is open, the top level is queried with parent id -1.
                val parentId = parentRoute?.id ?: -1L
                val l = queryChildren(parentId, null)
                // setItemList gets the unsorted list and runs on the IO thread, before the sorting
                // below.
                setItemList(l)
                l
            }
            if (list.isNotEmpty()) {
                sortItems(list, sortOrder)
                statusMessage.value = ""
            } else {
                // The empty message depends on context: an empty folder says so, while an empty
                // top level shows the no-routes text.
                statusMessage.value = ctx.getString(
                    if (parentRoute != null) {
                        StringRes.emptyFolder
                    } else {
                        ResourceIds2.noRoutes
                    }
                )
            }
            items.value = list
        }
    }

    private class PositionComparator : Comparator<RouteInfo> {
        override fun compare(t0: RouteInfo, t1: RouteInfo): Int {
            // Sorts by ascending distance, for example 3.5 against 1.2 gives a sign of 1, so the
            // shorter route comes first. Equal distances give 0.
            return (t0.distance - t1.distance).sign.toInt()
        }
    }

    private class VisibilityComparator : Comparator<RouteInfo> {
        override fun compare(t0: RouteInfo, t1: RouteInfo): Int {
            // Visible routes come first: if t0 is visible and t1 is not, the result is 0 - 1 = -1.
            return (if (t1.isVisible()) 1 else 0) - if (t0.isVisible()) 1 else 0
        }
    }

    private class SortComparators : ChainedComparator() {
        /**
         * The comparators are registered in this order: visibility first, then distance.
         */
        init {
            addComparator(VisibilityComparator())
            addComparator(PositionComparator())
        }
    }

    override fun sortItems(items: ArrayList<RouteInfo>, sortOrder: SortOrder) {
        when (sortOrder) {
            // Only RouteLength uses the visibility-then-distance chain. Every other order is
            // handled by the base class.
            SortOrder.RouteLength -> items.sortWith(SortComparators())
            else -> super.sortItems(items, sortOrder)
        }
    }

    override fun renameItem(id: Long, newName: String) {
        scope.launch {
            // Only the name column is written. The reload and clear wait until this update
            // finishes.
            withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("name", newName)
                repository.updateRouteValues(id, cv)
            }
            reload()
            clearSelection()
        }
    }

    fun loadLastRoute(cb: (r: RouteInfo?) -> Unit) {
        // The last selected id is used. With nothing selected, the method returns at once and cb
        // is never called.
        val routeId = selectedIds.lastOrNull() ?: return
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                repository.getRoute(routeId)
            }
            cb(r)
        }
    }

    override fun reparent(parentId: Long) {
        // This runs on the caller's thread, not in a coroutine. The selection is cleared even when
        // no routes are found.
        if (selectedIds.isEmpty()) return

        val routes = repository.getRoutesByIdArray(selectedIds.toLongArray())
        if (routes != null) {
            for (route in routes) {
                route.parentId = parentId
            }
            repository.updateParentIds(routes)
            reload()
        }
        clearSelection()
    }

    /**
     * Updates the provided route name and description.
     */
    fun updateNameAndDescription(id: Long, name: String, desc: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("name", name)
                cv.put("desc", desc)
                repository.updateRouteValues(id, cv)
            }
            reload()
            clearSelection()
        }
    }

    fun setFlag(id: Long, isSharedRoute: Boolean) {
        scope.launch {
            val newId = withContext(Dispatchers.IO) {
                repository.copyRoute(id, isSharedRoute)
            }

            // copyRoute returning -1 skips the reload and keeps the current selection.
            if (newId != -1L) {
                reload()
                clearSelection()
            }
        }
    }

    override fun createFolder(name: String) {
        repository.createFolder(getApplication<Application>().applicationContext, name)
        reload()
    }

    override fun deleteSelected() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The ids to delete come from getCurrentOrder, not from selectedIds.
                val currentOrder = getCurrentOrder()
                repository.deleteRoutes(currentOrder.toLongArray())
            }
            reload()
            clearSelection()
        }
    }
}
