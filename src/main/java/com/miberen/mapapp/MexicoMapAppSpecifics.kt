/*
 * Supplies the Mexico build's settings to the MapAppConfig base: route providers, the base-layer
 * and overlay class tables, a version number, the map activity class and a fixed base Uri. The
 * class tables and version live in the companion object, so every instance returns the same
 * arrays. createUpdater keeps the StaticLayerSource it makes in a field and returns it on later
 * calls. createOverlay hands back the shared DefaultTileSource for the application.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri
import com.miberen.mapapp.layers.CentralAmericaMapLayer
import com.miberen.mapapp.layers.EstadosUnidosMapLayer
import com.miberen.mapapp.layers.Mexico20k50kMapLayer
import com.miberen.mapapp.layers.MexicoHipsograficoMapLayer
import com.miberen.mapapp.layers.MexicoSentinelMapLayer
import com.miberen.mapapp.layers.MexicoTopoConSomMapLayer
import com.miberen.mapapp.layers.MexicoTopoSinSomMapLayer
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.miberen.mapapp.overlays.InegiAeropuertosOverlay
import com.miberen.mapapp.overlays.InegiAgebRuralOverlay
import com.miberen.mapapp.overlays.InegiAgebUrbanaOverlay
import com.miberen.mapapp.overlays.InegiAquaOverlay
import com.miberen.mapapp.overlays.InegiGeoEstalesOverlay
import com.miberen.mapapp.overlays.InegiLimiteMunicipalOverlay
import com.miberen.mapapp.overlays.InegiLocalidadesDeBajaOverlay
import com.miberen.mapapp.overlays.InegiLocalidasRuralOverlay
import com.miberen.mapapp.overlays.InegiRegistroNombresGeoOverlay
import com.miberen.mapapp.overlays.InegiRoadsOverlay
import com.miberen.mapapp.overlays.InegiViasFerreasOverlay
import com.miberen.mapapp.overlays.InegiVolcanOverlay
import app.routing.BingProviderInfo
import app.routing.OsmProviderInfo
import app.routing.RouteProvider2

class MexicoMapAppSpecifics : MapAppConfig() {

    /**
     * Holds the StaticLayerSource once createUpdater has made one; null before the first call.
     */
    private var cachedDataSource: BaseAdProvider? = null

    /**
     * Built once per instance with OSM first, then Bing; getLayerNames returns this same list.
     */
    private val providers = listOf<RouteProvider2>(OsmProviderInfo(), BingProviderInfo())

    private val marketUri = Uri.parse("market://details?id=com.example.mexcico")

    override fun getLayerNames(): List<RouteProvider2> {
        return providers
    }

    override fun getLayerClassByName(key: String): Class<*>? {
        // Only these two exact keys resolve to a class; any other key, including different casing,
        // gives null.
        return if (key == "tc.mpsfrg") {
            MapsforgeTileCacheInfo::class.java
        } else if (key == "tc.mbtiles") {
            MBTilesTCInfo::class.java
        } else {
            null
        }
    }

    override fun getOverlayClasses() = overlayClasses

    /**
     * If a source is cached it is returned at once; otherwise a new StaticLayerSource is created
     * with the given context and stored, with creation and assignment inside one lock on this
     * instance.
     */
    override fun createUpdater(ctx: Context): BaseAdProvider {
        cachedDataSource?.let { return it }
        val source: StaticLayerSource
        synchronized(this) {
            source = StaticLayerSource(ctx)
            cachedDataSource = source
        }
        return source
    }

    override fun createOverlay(app: Application): BillingTypes {
        // Uses getOrCreate, so the application's shared DefaultTileSource is returned rather than
        // a new object per call.
        return DefaultTileSource.getOrCreate(app)
    }

    override fun getVersion() = APP_VERSION

    override fun getMapActivityClass() = MexicoMapActivity::class.java

    override fun getLayerClasses() = layerClasses

    override fun getBaseUri(): Uri {
        return marketUri
    }

    companion object {
        /**
         * Returned as-is by getLayerClasses, so callers see the classes in this order and share
         * this one array.
         */
        private val layerClasses = arrayOf(
            Mexico20k50kMapLayer::class.java,
            MexicoTopoConSomMapLayer::class.java,
            MexicoTopoSinSomMapLayer::class.java,
            MexicoHipsograficoMapLayer::class.java,
            MexicoSentinelMapLayer::class.java,
            EstadosUnidosMapLayer::class.java,
            CentralAmericaMapLayer::class.java,
            AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java,
            AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java,
            AtlTileCacheInfo.OCMTCInfo::class.java,
            AtlTileCacheInfo.OutdoorsTCInfo::class.java,
            AtlTileCacheInfo.LandscapeTCInfo::class.java,
            AtlEarthAtNightTileCacheInfo::class.java,
            AtlESRITileCacheInfo.ESTopoTC::class.java,
            AtlESRITileCacheInfo.ESStreetTC::class.java,
            AtlESRITileCacheInfo.ESSatTC::class.java,
            AtlGoogleTileCacheInfo.GRoadTC::class.java,
            AtlGoogleTileCacheInfo.GTerrTC::class.java,
            AtlGoogleTileCacheInfo.GSatTC::class.java,
            AtlBingTileCacheInfo.BRoadTC::class.java,
            AtlBingTileCacheInfo.BAerialTC::class.java
        )

        /**
         * Returned as-is by getOverlayClasses, INEGI overlays first and then the three tile-cache
         * overlays, in this order.
         */
        private val overlayClasses = arrayOf(
            InegiRoadsOverlay::class.java,
            InegiViasFerreasOverlay::class.java,
            InegiAeropuertosOverlay::class.java,
            InegiAquaOverlay::class.java,
            InegiRegistroNombresGeoOverlay::class.java,
            InegiLocalidasRuralOverlay::class.java,
            InegiLocalidadesDeBajaOverlay::class.java,
            InegiVolcanOverlay::class.java,
            InegiGeoEstalesOverlay::class.java,
            InegiLimiteMunicipalOverlay::class.java,
            InegiAgebRuralOverlay::class.java,
            InegiAgebUrbanaOverlay::class.java,
            AtlTileCacheInfo.AtlHillshadingOverlay::class.java,
            AtlTileCacheInfo.AtlContourLinesOverlay::class.java,
            AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java
        )

        /**
         * Compile-time constant returned by getVersion for every instance.
         */
        private const val APP_VERSION = 4
    }
}
