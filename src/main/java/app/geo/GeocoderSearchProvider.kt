package app.geo

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

/**
 * Place names from the device's geocoder ([Geocoder.getFromLocationName]), preferring the map view.
 */
class GeocoderSearchProvider : SearchProvider {

    override fun isAvailable(): Boolean = Geocoder.isPresent()

    override fun requiresInternetConnection(): Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        if (searchTerm.isBlank() || !isAvailable()) return null
        return try {
            @Suppress("DEPRECATION")
            val addresses = Geocoder(ctx).getFromLocationName(searchTerm.trim(), 5) ?: return null
            addresses.filter { it.hasLatitude() && it.hasLongitude() }.map { a ->
                val name = a.featureName ?: a.locality ?: searchTerm.trim()
                val lines = (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }
                SearchResult(GeoNamesSearchProvider.CATEGORY, name, a.latitude, a.longitude, lines.joinToString(", ")).apply {
                    source = "Geocoder"
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }
}
