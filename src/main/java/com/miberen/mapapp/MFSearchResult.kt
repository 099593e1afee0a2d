/*
 * Holds one downloadable search hit, a named URL with its size and bounding box, and builds it
 * from a JSON object in which all seven keys must be present and of the right type.
 */
package com.miberen.mapapp

import app.util.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Search result item.
 */
data class MFSearchResult(
    val name: String,
    val url: String,
    val size: Long,
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double,
) {
    companion object {
        fun fromJson(root: JSONObject): MFSearchResult? {
            try {
                val name = root.getString("name")
                val url = root.getString("url")
                val size = root.getLong("size")
                val minLat = root.getDouble("minLat")
                val minLon = root.getDouble("minLon")
                val maxLat = root.getDouble("maxLat")
                val maxLon = root.getDouble("maxLon")

                return MFSearchResult(
                    name,
                    url,
                    size,
                    minLat,
                    minLon,
                    maxLat,
                    maxLon
                )
            } catch (e: JSONException) {
                // Any missing or mistyped key is logged and yields null rather than a partial
                // result, so callers must handle null.
                AppLog.logError(e)
            }
            return null
        }
    }
}
