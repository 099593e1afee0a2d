/*
 * Checks through the map's layer picker that each base layer asks the stub tile server for tiles
 * in its own form. pick opens the picker if needed and clicks the layer whose class ends with a
 * given name. It then waits for tiles and returns only the paths requested after the click. Tests
 * also cover a premium layer that the free version refuses and a saved layer choice that survives
 * a restart. They also cover falling back to the first listed layer when the saved id no longer
 * exists.
 */
package com.miberen.mapapp

import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.manager.DbLayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Every base layer the layer picker lists shows its tiles: the web API's layer query ("?ld=ID") gives each its tile
 * server, and the layer asks for its tiles in its own form (Bing quadkey, Google x/y/z, ESRI z/y/x, OSM z/x/y with or
 * without an API key, WMS GetMap); the map comes back with the picked layer, or another one when it was deleted.
 */
@RunWith(RobolectricTestRunner::class)
class LayerTilesTest {

    private val flow = StartFlow()

    @After
    fun stopServer() = flow.stop()

    /** Picks the layer whose class name ends with [className] in the picker's layer tab; the new requests' paths. */
    private fun pick(map: TileMapActivity, className: String): List<String> {
        // The picker stays open between picks, so it is opened only when the "layerToggle"
        // fragment is absent.
        if (map.supportFragmentManager.findFragmentByTag("layerToggle") == null) map.findViewById<View>(R.id.layersButton).performClick()
        flow.idle()
        val picker = map.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        val tab = picker.childFragmentManager.fragments.first { it.javaClass == LayerListFragment::class.java } as LayerListFragment
        // Waits until the layer tab's adapter has at least one group.
        assertTrue(flow.waitFor { (tab.listView.expandableListAdapter?.groupCount ?: 0) > 0 })
        val adapter = tab.listView.expandableListAdapter
        val (g, c) = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { c -> g to c } }
            .first { (g, c) -> (adapter.getChild(g, c) as DbLayerManager.LayerInfo).className!!.endsWith(className) }
        // Counts from before the click, so only the pick's own requests are returned and served +
        // 1 asks showTiles for at least one more request.
        val before = flow.tiles.requestedPaths().size
        val served = flow.tiles.requestCount()
        tab.listView.performItemClick(adapter.getChildView(g, c, false, null, tab.listView),
            tab.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
        flow.showTiles(map, served + 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return flow.tiles.requestedPaths().drop(before)
    }

    @Test
    fun pickingBingAerialShowsItsQuadkeyTilesAndTheMapComesBackWithIt() {
        val map = flow.openMap()
        flow.showTiles(map)
        val served = flow.tiles.requestCount()
        val paths = pick(map, "BAerialTC")
        assertEquals(AtlBingTileCacheInfo.BAerialTC::class.java, map.getMapView().getTiledMapLayer()!!.javaClass)
        assertTrue(paths.toString(), paths.contains("/lds/gts?ld=baerl"))
        val zoom = map.getMapView().getZoomLevel()
        // A Bing quadkey has one digit from 0 to 3 per zoom level, so its length must equal the
        // current zoom.
        assertTrue(paths.toString(), paths.any { Regex("/baerl/[0-3]{$zoom}\\?mkt=.*").matches(it) })
        assertTrue("the stub served the quadkey tiles", flow.tiles.requestCount() > served)

        // Destroying the first screen and building a new map activity shows that the picked layer
        // is restored at start.
        flow.reached!!.pause().stop().destroy()
        val restarted = Robolectric.buildActivity(MexicoMapActivity::class.java).setup().get()
        assertEquals(AtlBingTileCacheInfo.BAerialTC::class.java, restarted.getMapView().getTiledMapLayer()!!.javaClass)
    }

    @Test
    fun eachWebApiLayerTypeAsksForItsOwnTileForm() {
        // the Thunderforest layers are premium layers: bought here
        val app = RuntimeEnvironment.getApplication()
        // Reports a purchase with purchaseState 0 for the product id that KeyDecoder yields, so
        // the premium tile layers can be picked.
        DefaultTileSource.getOrCreate(app).onPurchasesUpdated(setOf(Purchase("{\"productId\":\"${KeyDecoder.xorDecrypt("AxAUMRRdFw==", "null")}\",\"purchaseState\":0}", "")))
        val map = flow.openMap()
        flow.showTiles(map)
        val forms = mapOf(
            "BRoadTC" to Regex("/brd/[0-3]+\\?mkt=.*"),
            "GSatTC" to Regex("/gst/x=\\d+&y=\\d+&z=\\d+"),
            "GTerrTC" to Regex("/gtr/x=\\d+&y=\\d+&z=\\d+&hl=.*"),
            "ESSatTC" to Regex("/es_sat/\\d+/\\d+/\\d+"),
            "AtlOSMMapnikTileCacheInfo" to Regex("/osm/\\d+/\\d+/\\d+"),
            "OpenTopoMapsTileCacheInfo" to Regex("/otm/\\d+/\\d+/\\d+\\.png"),
            "OCMTCInfo" to Regex("/tfOcm/\\d+/\\d+/\\d+\\.png\\?apikey=\\w+"),
            "AtlEarthAtNightTileCacheInfo" to Regex("/atlean/.*REQUEST=GetMap.*LAYERS=earth_at_night_v2.*BBOX=.*"),
        )
        // Each layer in turn must become the base layer and request at least one path matching its
        // form.
        for ((layer, form) in forms) {
            val paths = pick(map, layer)
            assertTrue("$layer $paths", map.getMapView().getTiledMapLayer()!!.javaClass.name.endsWith(layer))
            assertTrue("$layer $paths", paths.any { form.matches(it) })
        }
    }

    @Test
    fun aPremiumLayerInTheFreeVersionShowsTheUpgradePrompt() {
        val map = flow.openMap()
        flow.showTiles(map)
        val shown = map.getMapView().getTiledMapLayer()!!.javaClass
        pick(map, "OutdoorsTCInfo")
        // A premium layer in the free version leaves the shown layer unchanged and opens an
        // InfoDialogFragment.
        assertEquals(shown, map.getMapView().getTiledMapLayer()!!.javaClass)
        assertTrue(map.supportFragmentManager.fragments.any { it is InfoDialogFragment })
    }

    @Test
    fun aDeletedSavedLayerGivesWayToAnotherBaseLayer() {
        val app = RuntimeEnvironment.getApplication()
        // Saves a layer id and uuid that match no stored layer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 9999)
            .putString("map.layer.uuid", "0b1e5e2c-1111-4aaa-8bbb-123456789abc").apply()
        val map = flow.openMap()
        val first = DbLayerManager.getInstance(app).getLayerInfos(null, null).first()
        // With no saved match, the map shows the first layer getLayerInfos lists.
        assertEquals(first.className, map.getMapView().getTiledMapLayer()!!.javaClass.name)
        assertTrue(flow.showTiles(map))
        assertFalse(flow.tiles.requestedTiles().isEmpty())
    }
}
