/*
 * Builds a nearby-search query URL around a center point and passes it to BaseSearch.queryRemote
 * for fetching and parsing. The base URL is produced on first use by passing a stored string to
 * KeyDecoder.decode, and by lazy caches it for later calls.
 */
package app.search

import android.content.Context
import android.location.Location
import app.util.AppLog
import app.util.GeoUtils
import com.miberen.mapapp.KeyDecoder
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.net.URLEncoder
import java.util.Locale

class OsmNearbySearch : BaseSearch() {

    private val baseUrl by lazy {
        provideBaseUrl()
    }

    private fun provideBaseUrl(): String {
        val encodedPart = "HhsdBhxTWUAaEw4bFQdHFxsFGQgABUEKGQJGGR8aWRwMFx0KHiEMFx0LDw=="
        return KeyDecoder.decode(encodedPart, "void")

    }

    /**
     * Coordinates go through GeoUtils.formatPrecise and the query is URL-encoded as UTF-8. The
     * language comes from the default locale, the radius goes in xt, and limit=25 and autoExpand=5
     * are fixed.
     */
    private fun buildQueryUrl(lat: Double, lon: Double, query: String, radius: Int): String {
        val locale = Locale.getDefault()
        val lang = locale.language
        val encoded = URLEncoder.encode(query, "utf-8")

        val sb = StringBuilder(baseUrl)
        sb.append("?lat=${GeoUtils.formatPrecise(lat)}")
        sb.append("&lon=${GeoUtils.formatPrecise(lon)}")
        sb.append("&xt=$radius")
        sb.append("&lang=$lang")
        sb.append("&limit=25")
        sb.append("&autoExpand=5")
        sb.append("&t=$encoded")

        return sb.toString()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        // A blank term returns null rather than an empty list, so no request is made.
        if (searchTerm.isBlank()) return null

        val point = centerPoint(mapViewBounds, location)

        // The radius value 5000 is passed through unchanged as the xt parameter.
        val urlStr = buildQueryUrl(point.latitude, point.longitude, searchTerm, 5000)
        AppLog.log("op query: $urlStr")

        return queryRemote(urlStr)
    }
}
