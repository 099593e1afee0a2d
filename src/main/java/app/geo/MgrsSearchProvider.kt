/*
 * Recognises an MGRS reference in the term and turns it into one coordinate result. The text is
 * uppercased and must match MGRS's shape. The provider's MgrsConverter then validates and converts
 * it under a lock. Any failure gives null.
 */
package app.geo

import android.content.Context
import android.location.Location
import app.route.DoublePoint
import app.util.MgrsConverter
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.Locale

/**
 * Finds a typed MGRS coordinate ("14QMG 86000 48000"), converted with [MgrsConverter].
 */
class MgrsSearchProvider : SearchProvider {

    private val converter = MgrsConverter()

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        val mgrs = searchTerm.trim().uppercase(Locale.ROOT)
        if (!MGRS.matches(mgrs)) return null
        val latLon = DoublePoint()
        try {
            // Calls on the shared converter are serialized; the return inside exits search with
            // null.
            synchronized(converter) {
                if (!converter.isValid(mgrs)) return null
                converter.parseCoordinate(mgrs, latLon)
            }
        } catch (e: Exception) {
            return null
        }
        // A NaN or out-of-range latitude or longitude from the conversion also gives no result.
        if (latLon.y.isNaN() || latLon.y !in -90.0..90.0 || latLon.x !in -180.0..180.0) return null
        return listOf(SearchResult(LatLonSearchProvider.CATEGORY, "MGRS $mgrs", latLon.y, latLon.x, "").apply { source = "MGRS" })
    }

    private companion object {
        /**
         * Spaces between zone, band, square and digits are optional, so "14QMG8600048000" matches
         * as well as "14QMG 86000 48000"; only the shape is checked here.
         */
        val MGRS = Regex("""\d{1,2} ?[C-X] ?[A-Z]{2} ?\d{1,5} ?\d{0,5}""")
    }
}
