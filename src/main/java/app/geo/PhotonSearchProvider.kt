/*
 * Searches the Photon geocoder for up to ten matches near the centre of the map view. Each GeoJSON
 * feature becomes a place-name SearchResult, and all of the feature's properties are copied into
 * its stringMap. Blank terms, failed fetches and parse errors give null.
 */
package app.geo

import android.content.Context
import android.location.Location
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import org.json.JSONObject
import java.util.Locale

/**
 * Place names from the Photon geocoder (`/api/?q=`, biased to the map's centre); the answer is GeoJSON.
 */
class PhotonSearchProvider : SearchProvider {

    override fun requiresInternetConnection(): Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        if (searchTerm.isBlank()) return null
        val center = mapViewBounds.getCenter()
        val url = String.format(Locale.ROOT, "https://photon.komoot.io/api/?q=%s&limit=10&lat=%.5f&lon=%.5f",
            GeocoderHttp.encode(searchTerm), center.latitude, center.longitude)
        val json = GeocoderHttp.fetch(url) ?: return null
        return try {
            val features = JSONObject(json).getJSONArray("features")
            (0 until features.length()).mapNotNull { i ->
                val f = features.getJSONObject(i)
                // GeoJSON coordinates are ordered longitude then latitude, so index 1 is passed as
                // the latitude below.
                val coords = f.getJSONObject("geometry").getJSONArray("coordinates")
                val p = f.getJSONObject("properties")
                // Features without a name are skipped rather than failing the whole answer.
                val name = p.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Parts equal to the name are dropped, so a city's own result does not repeat its
                // name in the description.
                val desc = listOf("city", "state", "country").map { p.optString(it) }.filter { it.isNotBlank() && it != name }.joinToString(", ")
                SearchResult(GeoNamesSearchProvider.CATEGORY, name, coords.getDouble(1), coords.getDouble(0), desc).apply {
                    source = "Photon"
                    // Every property value, nested objects included, is stored in its string form.
                    for (key in p.keys()) stringMap[key] = p.get(key).toString()
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }
}
