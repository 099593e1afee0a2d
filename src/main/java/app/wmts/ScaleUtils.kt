package app.wmts

import java.util.regex.Pattern
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Helper methods for the scale related parts of the WMTS backend.
 *
 */
object ScaleUtils {
    /**
     * Parse the numeric part of a CRS code and return the number as integer.
     */
    fun parseCrsCode(ogcDefCrs: String): Int {
        // Needs a run of at least four digits, so "EPSG:3857" gives 3857 and shorter runs are
        // skipped. The first such run wins. No run gives -1, and a run too long for Int makes
        // toInt() throw.
        val pCode = Pattern.compile("([0-9]{4,})")
        val mCode = pCode.matcher(ogcDefCrs)
        return if (mCode.find()) mCode.group(1)?.toInt() ?: -1 else -1
    }

    /**
     * Return the tile resource URL of the given layer, preferring the configured tile format.
     */
    fun findResourceUrl(config: WmtsTileConfig, layer: WmtsCapabilities.Layer): WmtsCapabilities.ResourceUrl? {
        var resURL: WmtsCapabilities.ResourceUrl? = null
        layer.resourceUrls.forEach {
            // return@forEach only moves on to the next element, so the null check is what keeps
            // the first matching URL.
            if (resURL == null && it.resourceType == "tile" && it.format == config.format) {
                resURL = it
                return@forEach
            }
        }

        // if we still don't have a resource URL: try to fall back to a more relaxed requirement
        if (resURL == null) {
            // Fallback: the first tile URL of any format.
            layer.resourceUrls.forEach {
                if (resURL == null && it.resourceType == "tile") {
                    resURL = it
                    return@forEach
                }
            }
        }
        return resURL
    }

    /**
     * Get the min and max tileHeights as an array.
     */
    fun getTileMatrixRange(tileMatrixSet: WmtsCapabilities.TileMatrixSet): IntArray {
        // Starts at MAX/MIN so any height replaces it. An empty set returns [MAX_VALUE,
        // MIN_VALUE], where min is greater than max.
        val range = intArrayOf(Integer.MAX_VALUE, Integer.MIN_VALUE)
        tileMatrixSet.tileMatrices.forEach { mtx ->
            val tileIndex = mtx.tileHeight
            tileIndex.let {
                range[0] = min(range[0], tileIndex)
                range[1] = max(range[1], tileIndex)
            }
        }
        return range
    }

    /**
     * This is an estimate only and shall not get used to determine true zoom levels!
     *
     * @param scale scale denominator
     * @param tileSize dimension of the square tile
     */
    fun getZoomLevel(scale: Double, tileSize: Int = 256): Int {
        val earthCircumference = 4.007501668557849E7
        val s = 0.00028 // 0.28mm pixel size
        // For example, scale 559082264 with 256 px gives about 4.0075e7 / 4.0075e7 = 1, so zoom 0.
        // Halving the scale adds one level.
        return log2(earthCircumference / (scale * tileSize * s)).roundToInt()
    }
}
