/*
 * Loads the routes and folders under the current holder item from TrackDatabase, sorts them and
 * publishes them through the items LiveData, with a matching empty-list message. Rename, delete
 * and folder creation write to the database and then call reload; reparent does so only when track
 * infos are found. Reload launches a coroutine, queries on the IO dispatcher and posts results
 * back on the scope's dispatcher. Selection-based actions end by clearing the selection.
 */
package app.route.list

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.db.TrackDatabase
import app.route.GeoPoint
import app.util.ChainedComparator
import app.util.ItemLoader
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.PointOfInterest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sign

/**
 * View model to handle route list related data.
 *
 * @param app The application.
 */
class RouteListViewModel2(app: Application) : BaseListViewModel<PointOfInterest>(app) {

    /**
     * Comparator that sorts visible items first.
     */
    private class FavoriteComparator : Comparator<PointOfInterest> {
        override fun compare(t0: PointOfInterest, t1: PointOfInterest): Int {
            val f0 = if (t0.isVisible()) 1 else 0
            val f1 = if (t1.isVisible()) 1 else 0
            // Yields -1 when only t0 is visible, so visible items come first; equal visibility
            // gives 0 and leaves the order to the next comparator.
            return f1 - f0
        }
    }

    /**
     * Comparator to sort the items by their distance in ascending order.
     */
    private class DateComparator : Comparator<PointOfInterest> {
        override fun compare(t0: PointOfInterest, t1: PointOfInterest): Int {
            // Taking the sign keeps fractional gaps from truncating to 0: distances 3.5 and 10.0
            // give -6.5, so sign is -1.0 and the result is -1.
            return (t0.distance - t1.distance).sign.toInt()
        }
    }

    /**
     * Used by sortItems only for SortOrder.TrackLength; FavoriteComparator is added before
     * DateComparator.
     */
    private class SortComparatorChain : ChainedComparator() {
        init {
            addComparator(FavoriteComparator())
            addComparator(DateComparator())
        }
    }

    private val repository = TrackDatabase.getOrCreate(app.applicationContext)

    /**
     * Read once at construction and returned as the title.
     */
    private val emptyText = app.getString(ResourceIds2.listLabel)

    override fun getTitle() = emptyText

    private val items = MutableLiveData<List<PointOfInterest?>>()

    override fun getItems() = items

    /**
     * Move all currently selected items to the given parent.
     *
     * @param parentId The id of the new parent.
     */
    override fun reparent(parentId: Long) {
        if (selectedIds().isEmpty()) return

        // Runs synchronously on the calling thread, unlike rename and delete, which move database
        // work to IO.
        val trackInfos = repository.getTrackInfos(selectedIds().toLongArray())
        // When no infos come back, nothing is updated or reloaded, but the selection is still
        // cleared.
        if (trackInfos != null) {
            trackInfos.forEach {
                // Writes parentId into each info's timestamp field.
                it.timestamp = parentId
            }
            repository.updateTrackInfos(trackInfos)

            reload()
        }

        clearSelection()
    }

    override fun renameItem(routeId: Long, newName: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val values = ContentValues()
                values.put("name", newName)
                repository.updateTrackValues(routeId, values)
            }
            // Runs only after the IO write completes, so the reload query sees the new name.
            reload()

            clearSelection()
        }
    }

    override fun sortItems(items: ArrayList<PointOfInterest>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.TrackLength -> items.sortWith(SortComparatorChain())
            else -> super.sortItems(items, sortOrder)
        }
    }

    /**
     * Passes the first selected item to the [ItemLoader]; its callback opens the route list.
     */
    fun showItemActions(ctx: Context, showMenu: Boolean) {
        // Does nothing when no item is selected; further selected ids are ignored.
        val id = selectedIds().firstOrNull() ?: return

        ItemLoader.load(ctx, id, showMenu) { routeId ->
            openRouteList(ctx, routeId)
        }
    }

    fun locationOf(item: PointOfInterest): GeoPoint {
        // Falls back to (0.0, 0.0) when the route has no first point.
        return repository.getFirstPoint(item.id) ?: AGeoPoint(0.0, 0.0)
    }

    override fun createFolder(name: String) {
        repository.insertFolder(getApplication<Application>().applicationContext, name)
        reload()
    }

    override fun deleteSelected() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The selected ids are read here, before clearSelection runs after the IO block.
                repository.deleteTracks(selectedIds().toLongArray())
            }
            reload()

            clearSelection()
        }
    }

    override fun reload() {
        scope.launch {
            val ctx = getApplication<Application>().applicationContext
            // The loading message stays visible until the query returns.
            emptyTextData().value = ctx.getString(AppResources2.StringRes.loading)

            val list = withContext(Dispatchers.IO) {
                // Without a holder item, -1 is used as the parent id.
                val parentId = holderItem()?.id ?: -1L

                val l = repository.queryTrackInfos(
                    "parentId =?",
                    arrayOf(parentId.toString()), null
                )

                // The base class receives the unsorted list; sorting happens afterwards on the
                // same list object.
                setItemList(l)

                l
            }

            if (list.isNotEmpty()) {
                sortItems(list, sortOrder())
                emptyTextData().value = ""
            } else {
                // Inside a folder the empty message says the folder is empty; at top level it says
                // there are no items.
                emptyTextData().value =
                    ctx.getString(if (holderItem() != null) AppResources2.StringRes.emptyFolder else ResourceIds2.noItems)
            }

            items.value = list
        }
    }

    override fun formatItemCount(count: Int): String {
        // count is passed twice: once to choose the plural form and once as the format argument.
        return resources.getQuantityString(StyleResourceIds.itemCount, count, count)
    }

    override fun isFolder(item: PointOfInterest) = item.folder

    override fun dateOf(item: PointOfInterest) = item.time

    override fun pointOf(item: PointOfInterest): GeoPoint {
        return locationOf(item)
    }

    override fun queryChildren(parentId: Long, orderBy: String?): List<PointOfInterest> {
        return repository.queryTrackInfos("parentId =?",
            arrayOf(parentId.toString()), orderBy)
    }

    // The route id is not passed on; the route list is opened as is.
    private fun openRouteList(ctx: Context, routeId: Long) {
        // The activity class comes from MapAppSpecificsProvider, and the intent carries no extras.
        val intent = Intent(ctx, MapAppSpecificsProvider.get(ctx).getRouteListClass(ctx))
        ctx.startActivity(intent)
    }
}
