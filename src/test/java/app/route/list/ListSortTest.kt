package app.route.list

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The list orders: by name whatever the case, newest first, nearest to the map centre first. */
@RunWith(RobolectricTestRunner::class)
class ListSortTest {

    private val vm = WaypointListViewModel(RuntimeEnvironment.getApplication())

    /**
     * The last arguments give the Date order: 3000 sorts newest, 1000 oldest.
     */
    private val items = listOf(
        WayPoint("puebla", 19.04, -98.20, 3000L),
        WayPoint("Acapulco", 16.85, -99.88, 1000L),
        WayPoint("Monterrey", 25.68, -100.31, 2000L),
    )

    /**
     * Sorts a fresh copy, so every call starts from the order of items.
     */
    private fun sorted(order: SortOrder) = ArrayList(items).also { vm.sortItems(it, order) }.map { it.getName() }

    @Test
    fun namesDatesAndDistancesOrderTheList() {
        assertEquals(listOf("Acapulco", "Monterrey", "puebla"), sorted(SortOrder.Name))
        assertEquals(listOf("puebla", "Monterrey", "Acapulco"), sorted(SortOrder.Date))
        vm.mapCenter = AGeoPoint(19.43, -99.13)
        // From 19.43,-99.13, Puebla is about 0.9° away, Acapulco about 2.6° and Monterrey about
        // 6.4°.
        assertEquals(listOf("puebla", "Acapulco", "Monterrey"), sorted(SortOrder.DistanceMapCenter))
        // no device location known: that order leaves the list as it is
        assertEquals(items.map { it.getName() }, sorted(SortOrder.DistanceDeviceLocation))
    }
}
