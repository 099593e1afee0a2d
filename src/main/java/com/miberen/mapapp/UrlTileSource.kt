/*
 * Turns tile coordinates into request URLs for several remote map schemes. The abstract base keeps
 * the base URL and an optional suffix and exposes them as name and description. Each nested
 * subclass's formatRange assembles its own layout from getName(), the coordinates and, in most
 * cases, getDescription(). The TMS source flips the row and reuses an OSM source, and the Bing
 * source builds a quad key and adds locale query parameters.
 */
package com.miberen.mapapp

import java.util.Locale
import kotlin.math.pow

/**
 * Base class for remote tile sources.
 *
 * @property baseURL the base URL of the tile source.
 * @property suffix optional suffix appended to the generated URL.
 */
abstract class UrlTileSource protected constructor(private val baseURL: String, private val suffix: String?) : UnitFormatter {

    /**
     * Value returned by [getCount], 0 for the base implementation.
     */
    private var maxZoom: Int = 0

    /**
     * @return the base URL of the source.
     */
    override fun getName(): String {
        return baseURL
    }

    /**
     * Always returns 0.
     */
    override fun getIdForIndex(index: Int): Int {
        return 0
    }

    /**
     * @return the suffix appended to the generated URLs, may be null.
     */
    override fun getDescription(): String? {
        return suffix
    }

    /**
     * Always returns 0.
     */
    override fun getIndexForId(id: Int): Int {
        return 0
    }

    /**
     * @return the count of the source, 0 unless overridden.
     */
    override fun getCount(): Int {
        return maxZoom
    }

    /**
     * Only this source passes the base URL through ensureTrailingSlash; e.g. base "tiles" with
     * zoom 3, x 5 and y 2 gives "tiles/3/5/2" followed by the suffix.
     */
    class OsmTileSource(baseUrl: String, suffix: String? = null) : UrlTileSource(ensureTrailingSlash(baseUrl), suffix) {

        override fun getSummary(): String = "osm"

        override fun formatRange(west: Long, south: Long, forZoom: Int): String {
            val sb = StringBuilder(getName())
            sb.append(forZoom)
            sb.append("/")
            sb.append(west)
            sb.append("/")
            sb.append(south)
            if (getDescription() != null) {
                sb.append(getDescription())
            }
            return sb.toString()
        }
    }

    /**
     * Same as the OSM form but with y before x and no slash added to the base; e.g. base "tiles/"
     * with zoom 3, x 5 and y 2 gives "tiles/3/2/5".
     */
    class ZyxTileSource(baseUrl: String, suffix: String?) : UrlTileSource(baseUrl, suffix) {

        override fun getSummary(): String = "zyx"

        override fun formatRange(west: Long, south: Long, forZoom: Int): String {
            val sb = StringBuilder(getName())
            sb.append(forZoom)
            sb.append("/")
            sb.append(south)
            sb.append("/")
            sb.append(west)
            if (getDescription() != null) {
                sb.append(getDescription())
            }
            return sb.toString()
        }
    }

    class BingTileSource(baseUrl: String, suffix: String?, withLocale: Boolean) : UrlTileSource(baseUrl, suffix) {

        private val queryParams: String?

        init {
            val builder = StringBuilder()

            if (suffix != null) {
                builder.append(suffix)
            }

            // The market parameter starts the query with "?" when there is no suffix and joins it
            // with "&" after one; e.g. no suffix and locale en_US gives "?mkt=en-US".
            if (withLocale) {
                val loc = Locale.getDefault()
                builder.append(if (suffix == null) "?" else "&")
                builder.append("mkt=").append(loc.language).append("-").append(loc.country)
            }
            queryParams = if (builder.isNotEmpty()) builder.toString() else null
        }

        /**
         * Shadows the base class's private maxZoom, so getCount on this source returns 1 instead
         * of 0.
         */
        private val maxZoom = 1

        private val summaryString = "bing"

        override fun getSummary(): String = summaryString

        // builds the quad key: per level the x bit adds 1, the y bit adds 2
        private fun toQuadKey(nX: Long, nY: Long, level: Int): String {
            val sb = StringBuilder()
            // One digit is written per level from the highest bit down, so the key is as long as
            // level; e.g. level 3, x 5 (101) and y 2 (010) give "121".
            var scale = level
            while (scale > 0) {
                val mask = 1L shl (scale - 1)
                var value = '0'
                // Infix and binds tighter than !=, so this tests the masked bit.
                if (nX and mask != 0L) value++
                if (nY and mask != 0L) {
                    value++
                    value++
                }
                sb.append(value)
                scale--
            }
            return sb.toString()
        }

        override fun formatRange(west: Long, south: Long, forZoom: Int): String {
            val qKey = toQuadKey(west, south, forZoom)
            val sb = StringBuilder()
            sb.append(getName())
            sb.append(qKey)
            // The suffix is not added separately here because queryParams already begins with it.
            if (queryParams != null) sb.append(queryParams)
            return sb.toString()
        }

        override fun getCount(): Int {
            return maxZoom
        }
    }

    class GoogleTileSource(baseUrl: String, suffix: String?) : UrlTileSource(baseUrl, suffix) {

        override fun getSummary(): String = "google"

        /**
         * Parameters follow the base URL with no separator added; e.g. x 5, y 2 and zoom 3 append
         * "x=5&y=2&z=3" and then the suffix.
         */
        override fun formatRange(west: Long, south: Long, forZoom: Int): String {
            val sb = StringBuilder()
            sb.append(getName())
            val x = west
            sb.append("x=$x")
            val y = south
            sb.append("&y=$y")
            val z = forZoom
            sb.append("&z=$z")
            if (getDescription() != null) sb.append(getDescription())
            return sb.toString()
        }
    }

    class TmsTileSource(baseUrl: String, suffix: String?) : UrlTileSource(baseUrl, suffix) {

        override fun getSummary(): String = "tms"

        private val osmSource: OsmTileSource = OsmTileSource(baseUrl, suffix)

        override fun formatRange(west: Long, south: Long, forZoom: Int): String {
            val numTily = 2.0.pow(forZoom.toDouble())
            // Flips the row index across the 2^zoom rows, e.g. zoom 3 and y 2 give 8 - 2 - 1 = 5.
            val newY = (numTily - south - 1.0).toLong()
            return osmSource.formatRange(west, newY, forZoom)
        }
    }

    companion object {

        internal fun ensureTrailingSlash(s: String): String {
            var ret = s
            if (!s.endsWith("/")) {
                ret = "$s/"
            }
            return ret
        }

    }
}
