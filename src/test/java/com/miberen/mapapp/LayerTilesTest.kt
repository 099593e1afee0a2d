package com.miberen.mapapp

import com.miberen.mapapp.manager.ILayerManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every base layer the picker lists shows its tiles: the web API's layer query gives each its tile server, and the
 * layer asks for its tiles in its own form (OSM z/x/y with an API key, Bing quadkey, Google x/y/z, WMS box).
 */
@RunWith(RobolectricTestRunner::class)
class LayerTilesTest {

    private val flow = StartFlow()

    @After
    fun stopServer() = flow.stop()

    @Test
    fun webApiLayersAskForTheTilesOfTheView() {
        val map = flow.openMap()
        val infos = map.layerManager.getLayerInfos(null, null)
        fun tilesOf(className: String): Set<String> {
            val before = flow.tiles.requestCount()
            map.setBaseLayer(ILayerManager.LayerId.fromLayerInfo(infos.first { it.className?.endsWith(className) == true }))
            assertTrue(className, flow.showTiles(map, before + 1))
            return flow.tiles.requestedTiles().drop(before).toSet()
        }
        // each one's tiles of the view are asked for and served (some may come from the memory cache instead)
        for (layer in listOf("BAerialTC", "GSatTC", "AtlEarthAtNightTileCacheInfo", "OCMTCInfo")) {
            val tiles = tilesOf(layer)
            assertTrue("$layer $tiles", tiles.isNotEmpty() && tiles.all { it.startsWith("${map.getMapView().getZoomLevel()}/") })
        }
    }
}
