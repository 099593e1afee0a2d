package app.geo

import app.route.GeoPoint
import app.util.AppLog
import app.util.NetUtils
import com.miberen.mapapp.UrlTemplates
import org.json.JSONObject
import java.util.Locale

/**
 * Names a point through Photon's reverse geocoding (`/reverse?lon=..&lat=..`, GeoJSON features). The system property
 * `mapapp.geocoder.base` points it at another host (the local stand-in on this machine).
 */
class PhotonReverseGeocoder(private val baseUrl: String = "https://photon.komoot.io") {

    fun buildReverseUrl(lat: Double, lon: Double): String =
        UrlTemplates.withBase(
            String.format(Locale.US, "%s/reverse?lon=%.6f&lat=%.6f&limit=1", baseUrl, lon, lat),
            BASE_PROPERTY
        )!!

    private fun firstProperties(json: JSONObject): JSONObject? =
        json.optJSONArray("features")?.optJSONObject(0)?.optJSONObject("properties")

    /** The name of the first feature, null if it has none. */
    fun getFeatureName(json: JSONObject): String? = firstProperties(json)?.optString("name")?.takeIf { it.isNotEmpty() }

    /** Street, house number, postcode and city of the first feature. */
    fun parseAddress(json: JSONObject): String? {
        val p = firstProperties(json) ?: return null
        val street = listOf("street", "housenumber").mapNotNull { k -> p.optString(k).takeIf { it.isNotEmpty() } }.joinToString(" ")
        val city = listOf("postcode", "city").mapNotNull { k -> p.optString(k).takeIf { it.isNotEmpty() } }.joinToString(" ")
        return listOf(street, city, p.optString("country")).filter { it.isNotEmpty() }.joinToString(", ").takeIf { it.isNotEmpty() }
    }

    companion object {
        const val BASE_PROPERTY = "mapapp.geocoder.base"
    }
}

/** The name of the place at [gp] (its name, else its address), null if none or on an error. Blocking. */
fun PhotonReverseGeocoder.reverseGeocode(gp: GeoPoint): String? = try {
    NetUtils().fetchText(buildReverseUrl(gp.latitude, gp.longitude)).getResult()?.let { text ->
        val json = JSONObject(text)
        getFeatureName(json) ?: parseAddress(json)
    }
} catch (e: Exception) {
    AppLog.logError(e)
    null
}
