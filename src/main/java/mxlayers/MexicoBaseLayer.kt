package mxlayers

import com.miberen.mapapp.AbstractCachedTileLayer
import com.miberen.mapapp.LayerBounds
import com.miberen.mapapp.UnitFormatter
import com.miberen.mapapp.UrlTileSource
import com.miberen.mapapp.model.BBox84

/**
 * Base of the INEGI "Mapa Base" layers of Mexico (topographic, hypsographic, Sentinel imagery).
 * The tiles come from INEGI's map cache (a GeoWebCache), whose TMS service is used as URL builder
 * when no builder is delivered by the layer metadata.
 *
 * @param nameRes string resource of the layer's label
 * @param cacheName name of the local tile cache folder
 * @param maxZoom the highest zoom level
 * @param serviceName name of the layer in INEGI's map cache
 * @param key id of the layer for the metadata query
 */
abstract class MexicoBaseLayer(
    nameRes: Int,
    cacheName: String,
    maxZoom: Int,
    private val serviceName: String,
    key: String
) : AbstractCachedTileLayer(nameRes, cacheName, ".png", maxZoom, key) {

    private val layerBounds = LayerBounds.mexico()

    override fun getBoundingBox(): BBox84 = layerBounds

    override fun getFallbackBuilder(): UnitFormatter {
        return UrlTileSource.TmsTileSource("$INEGI_TMS_URL$serviceName@EPSG:900913@png/", ".png")
    }

    companion object {
        /** TMS service of INEGI's map cache (GeoWebCache). */
        private const val INEGI_TMS_URL = "https://gaiamapas.inegi.org.mx/mdmCache/service/tms/1.0.0/"
    }
}
