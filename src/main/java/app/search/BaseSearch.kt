/*
 * Runs nearby searches over HTTP and turns the JSON reply into SearchResult objects for
 * subclasses. A subclass picks a center with centerPoint, builds its own URL, then calls
 * queryRemote. queryRemote lets UrlTemplates.withBase swap the host using the BASE_PROPERTY system
 * property, fetches the text, and passes the body to parseResults. Parse failures are logged
 * rather than thrown, so callers always get a list back.
 */
package app.search

import android.location.Location
import app.geo.SearchProvider
import app.util.AppLog
import app.util.NetUtils
import app.util.optStringOrNull
import com.miberen.mapapp.UrlTemplates
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.search.nearby.NearbySearchResult
import org.json.JSONObject

abstract class BaseSearch : SearchProvider {
    private var ready = true

    private val httpClient = NetUtils()

    companion object {
        /** System property naming the host (scheme, host, port) the nearby queries go to instead of the service's. */
        const val BASE_PROPERTY = "mapapp.nearby.base"
    }

    /**
     * The result is empty unless the root has "success" set to true and a "results" array. Each
     * entry must have name, centerLat and centerLon, or the getter throws. The outer catch then
     * returns only the entries built so far; for example, if the third of five entries lacks
     * centerLon, two results come back.
     */
    private fun parseResults(s: String): List<SearchResult> {
        val results = mutableListOf<SearchResult>()
        try {
            val root = JSONObject(s)
            if (root.has("success")) {
                val success = root.getBoolean("success")
                if (success) {
                    if (root.has("results")) {
                        with(root.getJSONArray("results")) {
                            // The range 0..length-1 is empty when the array has no elements.
                            for (idx in 0..this.length() - 1) {
                                with(this.getJSONObject(idx)) {
                                    val title = getString("name")
                                    val lat = getDouble("centerLat")
                                    val lon = getDouble("centerLon")
                                    val sr = NearbySearchResult("Acme OSM", title, lat, lon)
                                    sr.website = optStringOrNull("website")
                                    sr.phone = optStringOrNull("phone")
                                    sr.openingHours = optStringOrNull("openingHours")
                                    sr.category = "Nearby"
                                    // A malformed shape is logged and skipped on its own, and the
                                    // result is still added.
                                    if (has("shape")) {
                                        try {
                                            sr.geoJson = getJSONObject("shape").toString()
                                        } catch (e: Exception) {
                                            AppLog.logErrorTagged(e)
                                        }
                                    }
                                    // rawTags holds a JSON object encoded as a string. A string
                                    // that does not parse is caught by the outer catch, which
                                    // drops this entry and every later one.
                                    if (has("rawTags")) {
                                        val str = getString("rawTags")
                                        val tags = JSONObject(str)
                                        val keys = tags.keys()
                                        while (keys.hasNext()) {
                                            val key = keys.next()
                                            val value = tags.getString(key)
                                            sr.metadata[key] = value
                                        }
                                    }
                                    results += sr
                                }

                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }

        return results
    }

    /**
     * ready starts as true, and no code shown here changes it.
     */
    override fun isReady(): Boolean {
        return ready;
    }

    /**
     * A known device location takes priority over the center of the visible map bounds.
     */
    protected fun centerPoint(mapBounds: BBox84, location: Location?): AGeoPoint {
        return if (location != null) {
            AGeoPoint.fromLocation(location)
        } else {
            mapBounds.getCenter()
        }
    }

    protected fun queryRemote(urlStr: String): List<SearchResult> {
        // When withBase returns null, the URL is used unchanged.
        val response = httpClient.fetchText(UrlTemplates.withBase(urlStr, BASE_PROPERTY) ?: urlStr)
        // A missing body gives an empty list, not null.
        val resultStr = response.body() ?: return emptyList()
        return parseResults(resultStr)
    }
}
