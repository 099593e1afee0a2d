package app.geo

import android.content.Context
import android.location.Location
import app.util.Coordinate
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.Locale

/**
 * Finds a typed latitude/longitude pair: decimal degrees ("19.4326, -99.1332"), degrees and minutes or degrees,
 * minutes and seconds ("19°25'57\"N 99°07'59\"W", "N 19 25.95 W 99 7.98"), parsed with [Coordinate].
 */
class LatLonSearchProvider : SearchProvider {

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        val latLon = parse(searchTerm) ?: return null
        val name = String.format(Locale.ROOT, "%.6f, %.6f", latLon[0], latLon[1])
        return listOf(SearchResult(CATEGORY, name, latLon[0], latLon[1], searchTerm.trim()).apply { source = "Lat/Lon" })
    }

    companion object {
        const val CATEGORY = "Coordinate"
        private val DECIMAL = Regex("""^\s*([-+]?\d{1,2}(?:\.\d+)?)\s*[,;\s]\s*([-+]?\d{1,3}(?:\.\d+)?)\s*$""")
        private val HEMI_FIRST = Regex("""^\s*([NS].*?)[,;\s]*([EWO].*)$""")
        private val HEMI_LAST = Regex("""^(.*?[NS])[,;\s]*(.*[EWO])\s*$""")
        private val PLAIN = Regex("""^(.+?)\s*[,;]\s*(.+)$""")

        /** Latitude and longitude of the text, null if it is no coordinate pair in range. */
        fun parse(text: String): DoubleArray? {
            val t = text.trim().uppercase(Locale.ROOT)
            if (t.isEmpty()) return null
            val result = try {
                DECIMAL.matchEntire(t)?.let { m ->
                    doubleArrayOf(Coordinate.parseDecimal(m.groupValues[1]).getDecimalValue(),
                        Coordinate.parseDecimal(m.groupValues[2]).getDecimalValue())
                } ?: (HEMI_FIRST.matchEntire(t) ?: HEMI_LAST.matchEntire(t) ?: PLAIN.matchEntire(t))?.let { m ->
                    if (!m.groupValues[1].any { it.isDigit() } || !m.groupValues[2].any { it.isDigit() }) return null
                    // a west longitude may be written with "O" (oeste)
                    doubleArrayOf(Coordinate.parseDms(m.groupValues[1]).getDecimalValue(),
                        Coordinate.parseDms(m.groupValues[2].replace('O', 'W')).getDecimalValue())
                }
            } catch (e: NumberFormatException) {
                null
            } ?: return null
            if (result[0] !in -90.0..90.0 || result[1] !in -180.0..180.0) return null
            return result
        }
    }
}
