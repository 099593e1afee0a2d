package app.wms

import app.map.tile.Projection
import com.miberen.mapapp.EpsgProjections

/**
 * Bundles parameters required to create a [WmsTileSource]. Provides a factory to create them from
 * a [String] that describes the WmsVersion.
 *
 * Some fields might be null, but a validator is provided to check if all necessary fields are set.
 */
class WmsConfig(
        val wmsVersion: TileSourceType,
        val getMapUrl: String,
        val crs: Int,
        layers: String?,
        var imgFormat: String,
        val vendorParams: String? = "") {

    // Spaces in layer names are replaced with '%20', no matter how many spaces there are.
    val layers = layers?.replace(" ", "%20") ?: ""
    var styles: String? = null
    var transparent = false
    var extraParams: String? = null
        set(value) {
            // Prefixes '&' so the value can be appended straight after other query parameters:
            // "a=1" becomes "&a=1", "&a=1" stays as is, and null stays null.
            field = if (value != null && !value.startsWith("&")) "&$value" else value
        }
    var tileProjection: Projection? = null
    var params = WmsTileSource.Companion.standardOrder
    var axisOrder = AxisOrder.XY
    var tileSize = 256

    companion object FACTORY {
        fun create(wmsVersionString: String,
                   getMapUrl: String,
                   crs: Int,
                   layers: String?,
                   imgFormat: String,
                   vendorParams: String?): WmsConfig {

            // Only the exact string "1.3.0" selects 1.3.0; anything else, including "1.3" or
            // blank, falls back to 1.1.1.
            val version = if (wmsVersionString == "1.3.0") TileSourceType.V1_3_0 else TileSourceType.V1_1_1
            return WmsConfig(version, getMapUrl, crs, layers, imgFormat, vendorParams)
        }
    }

    /**
     * Will throw [IllegalArgumentException] if any required property is not set propery.
     */
    fun validate() {
        if (getMapUrl.isBlank()) {
            throw IllegalArgumentException("service base must not be blank !!")
        }

        if (imgFormat.isBlank()) {
            throw IllegalArgumentException("image format must be given !!")
        }

        // A tile projection must be set unless the CRS is one EpsgProjections knows or this exact
        // code.
        if (tileProjection == null && !EpsgProjections.isKnownProjection(crs) && crs != 432623857) {
            throw IllegalArgumentException("For CRS != 3857 a map tile projection must be given !!")
        }
    }
}
