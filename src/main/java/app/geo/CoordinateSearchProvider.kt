package app.geo

import android.content.Context
import android.location.Location
import app.route.DoublePoint
import app.util.UtmConverter
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.Locale

/**
 * Finds a typed UTM coordinate: with zone and band ("14Q 486000 2148000"), or easting and northing alone
 * ("486000 2148000"), which are taken in the UTM zone of the search location. Converted with [UtmConverter]
 * (proj4j).
 */
class CoordinateSearchProvider : SearchProvider {

    private val converter = UtmConverter()

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        var utm = searchTerm.trim().uppercase(Locale.ROOT).replace(Regex("\\s+"), " ")
        if (PLAIN.matches(utm)) {
            val loc = location ?: return null
            utm = converter.zoneNumber(loc.longitude, loc.latitude).toString() + converter.bandLetter(loc.latitude) + " " + utm
        }
        if (!FULL.matches(utm)) return null
        val latLon = DoublePoint()
        try {
            synchronized(converter) { converter.parseUtmString(utm, latLon) }
        } catch (e: Exception) {
            return null
        }
        if (latLon.y.isNaN() || latLon.y !in -90.0..90.0 || latLon.x !in -180.0..180.0) return null
        return listOf(SearchResult(LatLonSearchProvider.CATEGORY, "UTM $utm", latLon.y, latLon.x, "").apply { source = "UTM" })
    }

    private companion object {
        val PLAIN = Regex("""\d{3,7}(\.\d+)? \d{3,8}(\.\d+)?""")
        val FULL = Regex("""\d{1,2} ?[C-X] \d{3,7}(\.\d+)? \d{3,8}(\.\d+)?""")
    }
}
