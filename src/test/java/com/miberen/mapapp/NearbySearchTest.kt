/*
 * Drives the nearby search end to end under Robolectric on a large-screen configuration. The tests
 * start two local HTTP servers and point the app at them through system properties. They then
 * steer the map screen through the search, a result sheet and the groups dialog. resultsList and
 * listed read the search results fragment's expandable list as a map from category label to
 * results. pickGroup chooses an entry of the latest groups dialog, and the UI is settled through
 * the shared StartFlow after each step. The second test opens the groups dialog directly to cover
 * an empty answer and a failing one.
 */
package com.miberen.mapapp

import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import app.db.SearchManager
import app.geo.GroupDialogLauncher
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.stubs.GeocoderServerStub
import com.miberen.mapapp.stubs.NearbySearchStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Nearby search (a tablet: the result sheet offers "Search nearby"): a city from the search field, its sheet's
 * "Search nearby", a group of the dialog; the OSM objects of that kind around it from the nearby service's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp")
class NearbySearchTest {

    private val flow = StartFlow()
    /**
     * Port 0 lets the server take any free port. Its base URL goes into a system property when the
     * test instance is built, before any step opens the map, so the app's requests reach this
     * server.
     */
    private val geocoder = GeocoderServerStub.start(0).also { System.setProperty("mapapp.geocoder.base", it.baseUrl()) }
    private val nearby = NearbySearchStub.start(0).also { System.setProperty("mapapp.nearby.base", it.baseUrl()) }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        flow.stop()
        geocoder.stop()
        nearby.stop()
        // Clearing the properties keeps a later test class from reaching these servers, which are
        // stopped just above.
        System.clearProperty("mapapp.geocoder.base")
        System.clearProperty("mapapp.nearby.base")
    }

    /**
     * This is null until the results fragment is attached and has a view, which is why callers
     * poll it with waitFor.
     */
    private fun resultsList(map: TileMapActivity): ExpandableListView? =
        map.supportFragmentManager.findFragmentByTag(SearchFieldBinder.SEARCH_RESULTS)?.view?.findViewById(android.R.id.list)

    private fun listed(list: ExpandableListView): Map<String, List<SearchResult>> {
        val a = list.expandableListAdapter
        // Each group becomes one entry keyed by its localized category label. If two groups shared
        // a label, associate would keep only the later one.
        return (0 until a.groupCount).associate { g ->
            (a.getGroup(g) as CategorizedSearchResults).getLocalizedCategory(app) to (0 until a.getChildrenCount(g)).map { a.getChild(g, it) as SearchResult }
        }
    }

    /** Picks the group whose label starts with [label] in the groups dialog. */
    private fun pickGroup(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val lv = dialog.listView
        // first throws NoSuchElementException when no entry starts with the label, so a wrong
        // dialog fails the test here.
        val pos = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(label) }
        lv.performItemClick(null, pos, pos.toLong())
        flow.idle()
    }

    @Test
    fun searchNearbyFromTheResultSheetListsThePlacesAroundIt() {
        SearchManager.getInstance(app).clearHistory()
        val map = flow.openMap(waitForService = true)
        // The options menu is rebuilt and the looper idled so that the shadow's optionsMenu holds
        // the search item.
        map.invalidateOptionsMenu()
        flow.idle()
        val item = shadowOf(map).optionsMenu.findItem(R.string.menu_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("Guadalajara", true)
        assertTrue(flow.waitFor(30) { resultsList(map) != null })
        val list = resultsList(map)!!
        // The group is found by its goto_city label, and its first child is clicked to open that
        // result's sheet.
        val g = listed(list).keys.indexOf(app.getString(R.string.goto_city))
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0)
        flow.idle()
        val show = app.getString(R.string.show_in_map)
        // Searches the view tree depth-first for a TextView whose text equals the show_in_map
        // string. It returns the first match, or null.
        fun find(v: android.view.View): android.view.View? = if (v is TextView && v.text == show) v
            else (v as? android.view.ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { find(p.getChildAt(it)) } }
        assertTrue(flow.waitFor { find(map.window.decorView) != null })
        find(map.window.decorView)!!.performClick()
        // "Show in map" starts a new TileMapActivity. follow returns that started instance, so
        // later lookups go through shown, not map.
        val shown = flow.follow(map, TileMapActivity::class.java)
        // the city's sheet: "Search nearby", then the group "Restaurant, ..."
        assertTrue(flow.waitFor { shown.findViewById<android.view.View>(R.id.btSearchNearby)?.isShown == true })
        shown.findViewById<android.view.View>(R.id.btSearchNearby).performClick()
        flow.idle()
        pickGroup("Restaurant")
        assertTrue(flow.waitFor(30) { resultsList(shown)?.expandableListAdapter?.groupCount == 1 })
        val hits = listed(resultsList(shown)!!).getValue(app.getString(R.string.nearby))
        assertEquals(listOf("La Chata"), hits.map { it.name })
        assertEquals("+52 33 3613 0588", hits[0].phone)
        assertEquals("restaurant", hits[0].stringMap["amenity"])
        assertTrue(hits[0].distance in 1000f..3000f)
        // Exactly one request must reach the nearby server. Its path must carry the city's
        // latitude prefix and the restaurant type.
        assertTrue(nearby.requests().single().let { it.startsWith("/ops/searchNearby?lat=20.659") && "t=restaurant" in it })
        flow.frame(shown)
        flow.screenshot(shown, java.io.File("target/nearby-results.png"))
        // its row, "Show in map": the place's sheet with its phone and opening hours
        val rows = resultsList(shown)!!
        // Group 0, child 0 is the single restaurant row. Clicking it opens its sheet, whose "Show
        // in map" starts a third map screen.
        rows.performItemClick(null, rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0)
        flow.idle()
        assertTrue(flow.waitFor { find(shown.window.decorView) != null })
        find(shown.window.decorView)!!.performClick()
        val place = flow.follow(shown, TileMapActivity::class.java)
        assertTrue(flow.waitFor { listOf("La Chata", "+52 33 3613 0588", "Mo-Su 07:30-24:00").all { it in flow.textsOnScreen(place) } })
    }

    @Test
    fun nothingNearbyOrAServiceErrorSaysNothingFound() {
        val map = flow.openMap()
        val guadalajara = android.location.Location("point").apply { latitude = 20.6597; longitude = -103.3496 }
        // no fuel station within the radius (doubled five times): nothing listed
        GroupDialogLauncher.showSearchGroupsDialog(map, 2317, guadalajara)
        pickGroup("Fuel")
        assertTrue(flow.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.nearby_nothing_found) })
        assertTrue(resultsList(map) == null)
        // the service answers with an error
        ShadowToast.reset()
        nearby.setFailing(true)
        GroupDialogLauncher.showSearchGroupsDialog(map, 2317, guadalajara)
        pickGroup("Restaurant")
        assertTrue(flow.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.nearby_nothing_found) })
        assertTrue(resultsList(map) == null)
        assertEquals(2, nearby.requests().size)
    }
}
