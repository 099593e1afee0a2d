/*
 * Drives place search end to end through the map screen's menu search field, using a local
 * geocoder server whose base address reaches the app through a system property. Each test opens
 * the map with an emptied history and types a query into the expanded SearchView. It then reads
 * the results fragment's expandable list back as a map from localized category to hits. Some tests
 * go on from a result to the map screen it opens. The helpers must run in order: searchField
 * builds the menu, search waits for a fresh results fragment, and listed and showCityInMap read
 * that fragment's list.
 */
package com.miberen.mapapp

import android.location.Location
import android.net.Uri
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import app.db.RouteDatabase
import app.db.SearchManager
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.map.layers.SearchResultsOverlay
import app.route.RouteInfo
import app.route.RouteResult
import com.miberen.mapapp.FileShareHelper.ExportFormat
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.prefs.DeleteSearchHistoryEntriesActivity
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.stubs.GeocoderServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Place search from the map screen's search field: a city, a typed coordinate in each format, an own waypoint, an
 * online geocoder hit through the local stand-in; the history with its suggestions and its clearing; the error paths.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {

    private val flow = StartFlow()
    /**
     * JUnit makes a new instance for each test, so every test starts its own server on port 0,
     * which takes any free port. The property is set before any map screen exists, so the app
     * reads this server's address.
     */
    private val geocoder = GeocoderServerStub.start(0).also { System.setProperty("mapapp.geocoder.base", it.baseUrl()) }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use asks SearchManager.getInstance for the
     * instance bound to this application.
     */
    private val manager get() = SearchManager.getInstance(app)

    @After
    fun stop() {
        // Teardown undoes the field initializers: it stops the flow and the server, then clears
        // the property so no later test sees a dead address.
        flow.stop()
        geocoder.stop()
        System.clearProperty("mapapp.geocoder.base")
    }

    private fun openMap(): TileMapActivity {
        // Clearing first gives every test a history count of 0, which historySuggestsAndIsCleared
        // relies on when it expects exactly 1 after one search.
        manager.clearHistory()
        return flow.openMap()
    }

    private fun searchField(map: TileMapActivity): SearchView {
        // The shadow options menu exists only once the menu has been rebuilt and the looper idled;
        // expanding the item then gives its action view as the SearchView.
        map.invalidateOptionsMenu()
        flow.idle()
        val item = shadowOf(map).optionsMenu.findItem(R.string.menu_search)
        item.expandActionView()
        return item.actionView as SearchView
    }

    /** Types [query] into the search field, presses Enter and returns the results list. */
    private fun search(map: TileMapActivity, query: String): ExpandableListView {
        // Removes the previous search's results fragment so that the wait below cannot pass at
        // once on the old list.
        map.supportFragmentManager.popBackStackImmediate()
        // The second argument submits the query, as Enter would.
        searchField(map).setQuery(query, true)
        assertTrue(flow.waitFor(30) { map.supportFragmentManager.findFragmentByTag(SearchFieldBinder.SEARCH_RESULTS)?.view != null })
        return map.supportFragmentManager.findFragmentByTag(SearchFieldBinder.SEARCH_RESULTS)!!.requireView().findViewById(android.R.id.list)
    }

    /** The listed results: category to the hits. */
    private fun listed(list: ExpandableListView): Map<String, List<SearchResult>> {
        // Keys are the localized category names from each group; if two groups ever had the same
        // name, associate would keep only the last one.
        val a = list.expandableListAdapter
        return (0 until a.groupCount).associate { g ->
            (a.getGroup(g) as CategorizedSearchResults).getLocalizedCategory(app) to (0 until a.getChildrenCount(g)).map { a.getChild(g, it) as SearchResult }
        }
    }

    /** Taps the city row of the results, then the selection's "Show in map": the map screen that shows it. */
    private fun showCityInMap(map: TileMapActivity, list: ExpandableListView): TileMapActivity {
        // The city group's index among the listed categories; the tap goes to that group's first
        // child, index 0.
        val g = listed(list).keys.indexOf(app.getString(R.string.goto_city))
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0)
        flow.idle()
        val show = app.getString(R.string.show_in_map)
        // Walks the view tree depth first and returns the first TextView whose text equals the
        // "Show in map" string, or null.
        fun find(v: android.view.View): android.view.View? = if (v is TextView && v.text == show) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The selection's button appears after the click is handled, so the test waits for it
        // before clicking.
        assertTrue(flow.waitFor { find(map.window.decorView) != null })
        find(map.window.decorView)!!.performClick()
        // Clicking starts a new map screen; follow returns that screen rather than the old one.
        return flow.follow(map, TileMapActivity::class.java)
    }

    @Test
    fun cityNameFindsCityAndShowInMapCentresOnIt() {
        val map = openMap()
        val list = search(map, "Guadalajara")
        val results = listed(list)
        flow.frame(map)
        flow.screenshot(map, java.io.File("target/search-results.png"))
        // single() also checks that the city category holds exactly one hit.
        val city = results.getValue(app.getString(R.string.goto_city)).single()
        assertEquals("Guadalajara", city.name)
        // The online place category must hold the same name from a provider with a non-blank name.
        assertTrue(results.getValue(app.getString(R.string.place_name)).any { it.name == "Guadalajara" && it.provider.isNotBlank() })
        val shown = showCityInMap(map, list)
        val centre = shown.getMapView().getMapCenter()
        // The tolerance of 1e-3 degrees is about 111 m of latitude.
        assertEquals(20.6597, centre.latitude, 1e-3)
        assertEquals(-103.3496, centre.longitude, 1e-3)
        // The search results overlay sits in the slot read by getCompassOverlay on overlay manager
        // 0; the selected result must be the city that was tapped.
        val overlay = shown.getOverlayManager(0).getCompassOverlay() as SearchResultsOverlay
        assertEquals("Guadalajara", overlay.selectedResult?.name)
        // its sheet's Go to works once the new screen has bound the tracking service
        assertTrue(flow.waitFor { shown.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is app.bottomsheet.SearchResultFragment })
        assertTrue(flow.waitFor { shown.findViewById<Button>(R.id.btGoto).isEnabled })
        flow.showTiles(shown)
        flow.screenshot(shown, java.io.File("target/search-result-on-map.png"))
    }

    @Test
    fun theResultSheetOnAPhoneShowsNoButtonWithoutAnAction() {
        val map = openMap()
        val shown = showCityInMap(map, search(map, "Guadalajara"))
        // the one hit's sheet: its own buttons, not "Search nearby" (a tablet's) nor "Navigate" (no action)
        assertTrue(flow.waitFor { flow.textsOnScreen(shown).containsAll(listOf("Guadalajara", "Save", "Show on map")) })
        flow.screenshot(shown, java.io.File("target/search-result-sheet-phone.png"))
        assertFalse(flow.textsOnScreen(shown).any { it == "Search nearby" || it == "Navigate" })
        // on this 320 dp phone each of its buttons has its width inside the screen
        flow.frame(shown)
        for (id in listOf(R.id.btSave, R.id.btGoto, R.id.btShare, R.id.btShowOnMap)) {
            val b = shown.findViewById<Button>(id)
            val x = IntArray(2).also { b.getLocationInWindow(it) }[0]
            // The message carries the text, x and width so that a failing button can be
            // identified; the right edge x + width must not pass the decor view's width.
            assertTrue("${b.text}: x=$x width=${b.width}", b.width > 0 && x + b.width <= shown.window.decorView.width)
        }
    }

    @Test
    fun typedCoordinateInEachFormatGivesThatPoint() {
        // The four values cover latitudes 19 to 20 and longitudes -100 to -98, around the expected
        // point.
        val bounds = BBox84(20.0, -98.0, 19.0, -100.0)
        val here = Location("test").apply { latitude = 19.3; longitude = -99.2 }
        // Calls the manager directly without the UI and takes the first hit of the coordinate
        // category, or null when no such category comes back.
        fun coordinate(term: String) = manager.search(app, term, bounds, here)
            .firstOrNull { it.getLocalizedCategory(app) == app.getString(R.string.coordinate) }?.results?.firstOrNull()
        // The terms are decimal degrees, degrees-minutes-seconds, degrees with decimal minutes,
        // UTM with zone, UTM without zone, and MGRS. For example, 19°25'57.4" is 19 + 25/60 +
        // 57.4/3600 ≈ 19.4326, and 25.956 minutes is 25.956/60 ≈ 0.4326 degrees. UTM zone 14 spans
        // longitudes -102 to -96, which hold both the bounds and here.
        for (term in listOf("19.4326, -99.1332", "19°25'57.4\"N 99°07'59.5\"W", "N 19 25.956 W 99 7.992",
                "14Q 486017 2148700", "486017 2148700", "14QMG 86017 48700")) {
            val hit = coordinate(term) ?: error("no point for $term")
            assertEquals(term, 19.4326, hit.latitude, 1e-3)
            assertEquals(term, -99.1332, hit.longitude, 1e-3)
        }
        // malformed or out of range: no point
        for (term in listOf("19.4326, -199.5", "14Q 4860", "99ZZZ 1 2", "19°25'N")) assertNull(term, coordinate(term))
    }

    @Test
    fun onlineGeocodersOwnWaypointsAndCoordinatesAreFound() {
        // The waypoint is stored before the map opens; openMap clears only the search history, so
        // the waypoint survives.
        WayPointRepository.getOrCreate(app).insertWayPoint(WayPoint("Cabaña del Bosque", 19.2, -99.3, 0L, 12), false)
        val map = openMap()
        // the three services answer the same place: listed once
        val hit = listed(search(map, "Bellas Artes")).getValue(app.getString(R.string.place_name)).single()
        assertEquals("Palacio de Bellas Artes", hit.name)
        assertEquals(19.4352, hit.latitude, 1e-4)
        assertTrue(hit.provider in setOf("GeoNames", "Photon", "Nominatim"))
        // Each of the three request paths must have reached the server, showing that every service
        // was asked even though only one hit is listed.
        assertTrue(geocoder.requests().containsAll(listOf("/searchJSON", "/api/", "/search")))
        val own = listed(search(map, "Cabaña")).getValue(app.getString(R.string.waypoint))
        assertEquals("Cabaña del Bosque", own.single().name)
        val point = listed(search(map, "14QMG 86017 48700")).getValue(app.getString(R.string.coordinate)).single()
        assertEquals(19.4326, point.latitude, 1e-3)
    }

    @Test
    fun aTermMatchingSeveralStoredRoutesAndTracksListsThemAll() {
        val path = listOf(AGeoPoint(19.26, -99.10), AGeoPoint(19.27, -99.11))
        for (name in listOf("Xochimilco canals", "Xochimilco market"))
            // Two routes with the same first word, so one term must list both, not only the best
            // match.
            RouteDatabase.getOrCreate(app).saveRoute(RouteResult(RouteInfo(name).apply { notes = "By bike" }, BBox84.fromPoints(path), path))
        // Builds one GPX track of two timed points; the file below holds two such tracks.
        fun trk(name: String) = "<trk><name>$name</name><trkseg><trkpt lat=\"19.26\" lon=\"-99.1\"><time>2024-03-02T08:00:00Z</time></trkpt>" +
            "<trkpt lat=\"19.27\" lon=\"-99.11\"><time>2024-03-02T08:05:00Z</time></trkpt></trkseg></trk>"
        val f = java.io.File(app.filesDir, "xochimilco.gpx").apply {
            writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
                trk("Xochimilco walk") + trk("Xochimilco ride") + "</gpx>")
        }
        // Imports both tracks from the one file into the track database before the search runs.
        TrackDatabase.getOrCreate(app).importTrack(app, ExportFormat.GPX, Uri.fromFile(f), "Walks", null, null)
        val results = listed(search(openMap(), "Xochimilco"))
        // Compared as sets because the order of hits within a category is not part of the check.
        assertEquals(setOf("Xochimilco canals", "Xochimilco market"), results.getValue(app.getString(R.string.routes)).map { it.name }.toSet())
        assertEquals(setOf("Xochimilco walk", "Xochimilco ride"), results.getValue(app.getString(R.string.tracks)).map { it.name }.toSet())
    }

    @Test
    fun geocoderServerErrorLeavesTheLocalResults() {
        val map = openMap()
        // With the server failing, the online category is absent from the results rather than
        // present and empty, while the city category still lists Puebla.
        geocoder.setFailing(true)
        val results = listed(search(map, "Puebla"))
        assertEquals(null, results[app.getString(R.string.place_name)])
        assertEquals("Puebla", results.getValue(app.getString(R.string.goto_city)).single().name)
        // The server was still asked, so the missing online hits come from the failure and not
        // from a skipped request.
        assertTrue(geocoder.requests().isNotEmpty())
    }

    @Test
    fun historySuggestsAndIsCleared() {
        val map = openMap()
        // an empty query searches nothing
        searchField(map).setQuery("   ", true)
        flow.idle()
        assertNull(map.supportFragmentManager.findFragmentByTag(SearchFieldBinder.SEARCH_RESULTS))
        search(map, "Oaxaca")
        assertEquals(1, manager.getHistoryCount())
        // typing shows the stored query (type 0 = history) among the suggestions
        val field = searchField(map)
        field.setQuery("Oax", false)
        val c = field.suggestionsAdapter.cursor
        // Reads every row of the suggestion cursor as text from column 1 and type from column 2;
        // the sequence ends when moveToNext returns false.
        assertTrue(generateSequence { if (c.moveToNext()) c.getString(1) to c.getInt(2) else null }.toList().contains("Oaxaca" to 0))
        // menu Search history: the count, Delete, then none
        shadowOf(map).clickMenuItem(R.string.menu_search_history)
        // The menu item only records the start intent under Robolectric, so the delete screen is
        // built and set up from that intent directly.
        val intent = shadowOf(map).nextStartedActivity
        val screen = Robolectric.buildActivity(DeleteSearchHistoryEntriesActivity::class.java, intent).setup().get()
        val count = screen.findViewById<TextView>(R.id.tv_entry_count)
        assertTrue(flow.waitFor { count.text.contains("1 entry") })
        // the count shows below the action bar, not under it
        flow.assertBelowActionBar(screen, count)
        screen.findViewById<Button>(R.id.btn_delete).performClick()
        // After Delete, both the screen's count and the manager's stored count must reach 0.
        assertTrue(flow.waitFor { count.text.contains("0 entries") })
        assertEquals(0, manager.getHistoryCount())
    }
}
