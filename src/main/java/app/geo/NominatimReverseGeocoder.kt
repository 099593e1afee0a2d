package app.geo

import android.content.Context
import com.miberen.mapapp.UrlTemplates
import org.json.JSONObject
import java.util.Locale

/**
 * Names a place by its coordinates through Nominatim's reverse geocoding (`/reverse?format=json`).
 * The system property `mapapp.geocoder.base` points the requests at another host (a local stand-in).
 */
class NominatimReverseGeocoder(private val context: Context) {

    fun buildReverseUrl(lat: Double, lon: Double): String {
        val lang = context.resources.configuration.locales[0]?.language ?: Locale.getDefault().language
        val url = String.format(
            Locale.US, "https://nominatim.openstreetmap.org/reverse?format=json&lat=%.6f&lon=%.6f&zoom=10&accept-language=%s",
            lat, lon, lang
        )
        return UrlTemplates.withBase(url, "mapapp.geocoder.base") ?: url
    }

    /** The road (or, without an address, the place's own name) of a reverse answer; null when it has neither. */
    fun getRoadName(json: JSONObject): String? = json.optJSONObject("address")
        ?.let { joinAddressParts(it, "road", "pedestrian", "footway", "path") }
        ?: json.optString("name").takeIf { it.isNotBlank() }

    /** The district, town and state of a reverse answer (else its display name); null when it has none. */
    fun getDistrictName(json: JSONObject): String? = json.optJSONObject("address")
        ?.let { joinAddressParts(it, "suburb", "city_district", "city", "town", "village", "state") }
        ?: json.optString("display_name").takeIf { it.isNotBlank() }

    companion object {
        /** Joins the address parts present under [keys], in that order, with ", "; null when none is there. */
        fun joinAddressParts(address: JSONObject, vararg keys: String): String? {
            val parts = keys.mapNotNull { k -> address.optString(k).takeIf { it.isNotBlank() } }
            return if (parts.isEmpty()) null else parts.joinToString(", ")
        }
    }
}
