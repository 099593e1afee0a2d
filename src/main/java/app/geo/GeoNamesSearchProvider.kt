/*
 * Turns a search term into place results from the GeoNames web service. The term is URL-encoded
 * into the request and GeocoderHttp fetches the text. Each entry of the JSON "geonames" array then
 * becomes one SearchResult filed under CATEGORY. A blank term, a failed fetch or any parse error
 * yields null rather than an empty list.
 */
package app.geo

import android.content.Context
import android.location.Location
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import org.json.JSONObject

/**
 * Place names from the GeoNames search web service (`searchJSON`): the places named like the term, their
 * feature class, region and country.
 */
class GeoNamesSearchProvider : SearchProvider {

    override fun requiresInternetConnection(): Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        if (searchTerm.isBlank()) return null
        val url = "http://api.geonames.org/searchJSON?q=${GeocoderHttp.encode(searchTerm)}&maxRows=10&style=MEDIUM&username=$USER"
        val json = GeocoderHttp.fetch(url) ?: return null
        return try {
            val names = JSONObject(json).getJSONArray("geonames")
            (0 until names.length()).map { i ->
                val g = names.getJSONObject(i)
                // Only the non-blank region and country are joined, so an entry with no region
                // gives just the country name, with no leading comma.
                val desc = listOf(g.optString("adminName1"), g.optString("countryName")).filter { it.isNotBlank() }.joinToString(", ")
                SearchResult(CATEGORY, g.getString("name"), g.getString("lat").toDouble(), g.getString("lng").toDouble(), desc).apply {
                    source = "GeoNames"
                    g.optString("fcodeName").takeIf { it.isNotBlank() }?.let { stringMap["feature"] = it }
                    // A missing population and a population of "0" are both left out of the map.
                    g.optString("population").takeIf { it.isNotBlank() && it != "0" }?.let { stringMap["population"] = it }
                }
            }
        } catch (e: Exception) {
            // One malformed entry, such as a missing name or a non-numeric lat, makes the whole
            // answer null, not just that entry.
            AppLog.logError(e)
            null
        }
    }

    companion object {
        const val CATEGORY = "Place Name"
        private const val USER = "miberen"
    }
}
