package app.util

import android.util.Base64
import com.miberen.mapapp.model.WayPoint
import app.kml.WaypointArchiveExporter
import org.json.JSONObject

/**
 * Utility class to create sharable URLs for waypoints.
 */
class ShareUrlBuilder {

    /**
     * Defines how data is shared for a URL.
     */
    enum class PayloadMode {
        /**
         * Share data is encoded and added to the URL.
         */
        Payload,

        /**
         * Only a share ID is sent as part of the URL.
         */
        ServerSideData,

        Auto
    }

    private var format = PayloadMode.Payload


    /**
     * Build a share url given the provided waypoints.
     */
    fun buildUrl(wps: List<WayPoint>): String {
        val payload = encodePayload(WaypointArchiveExporter().waypointsToJson(wps))
        // The payload is placed in the d parameter without escaping; this works because the
        // URL-safe alphabet has no characters that need percent-encoding.
        return "$E_SHARE_URL?$PRM_DATA=${payload}"
    }

    /**
     * Encode the JSON payload to web safe Base64.
     */
    private fun encodePayload(payload: JSONObject): String {
        // URL_SAFE uses '-' and '_' for '+' and '/', NO_PADDING drops '=', NO_WRAP keeps one line.
        // E.g. 5 bytes give 7 characters instead of 8.
        return Base64.encodeToString(payload.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        /**
         * The host for the shared URLs.
         */
        private const val E_HOST = "www.mapshare.example"

        /**
         * The url to share items.
         */
        private const val E_SHARE_URL = "https://$E_HOST/share"

        /**
         * The query parameter name for the encoded data.
         */
        private const val PRM_DATA = "d"
    }
}
