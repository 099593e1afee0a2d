/*
 * Asks Nominatim for up to ten places matching the term, passing the visible map area as the
 * viewbox. Each entry of the JSON array becomes a place-name SearchResult whose details hold the
 * full display name. Blank terms, failed fetches and parse errors give null.
 */
package app.geo

import android.content.Context
import android.location.Location
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import org.json.JSONArray
import java.util.Locale

/**
 * Place names from the Nominatim geocoder (`/search?format=jsonv2`, the map view as preferred area).
 */
class NominatimSearchProvider : SearchProvider {

    override fun requiresInternetConnection(): Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        if (searchTerm.isBlank()) return null
        // Locale.ROOT keeps decimal points in the coordinates whatever the device locale; the
        // viewbox order is west, north, east, south.
        val url = String.format(Locale.ROOT,
            "https://nominatim.openstreetmap.org/search?q=%s&format=jsonv2&limit=10&viewbox=%.5f,%.5f,%.5f,%.5f",
            GeocoderHttp.encode(searchTerm), mapViewBounds.getWest(), mapViewBounds.getNorth(), mapViewBounds.getEast(), mapViewBounds.getSouth())
        val json = GeocoderHttp.fetch(url) ?: return null
        return try {
            val places = JSONArray(json)
            (0 until places.length()).map { i ->
                val p = places.getJSONObject(i)
                val display = p.optString("display_name")
                // Without a name, the display name up to its first comma is used, so "Main Street,
                // Springfield" gives "Main Street".
                val name = p.optString("name").takeIf { it.isNotBlank() } ?: display.substringBefore(',')
                // The description stays empty; the full address goes into details instead.
                SearchResult(GeoNamesSearchProvider.CATEGORY, name, p.getString("lat").toDouble(), p.getString("lon").toDouble(), "").apply {
                    source = "Nominatim"
                    details = display
                    p.optString("type").takeIf { it.isNotBlank() }?.let { stringMap["type"] = it }
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }
}
