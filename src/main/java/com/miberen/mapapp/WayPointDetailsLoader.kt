/*
 * Fills in a waypoint's name and description by reverse geocoding its location with Nominatim,
 * changing the point in place. If no usable name results, the repository supplies the next free
 * name.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import app.db.WayPointRepository
import app.geo.NominatimReverseGeocoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject
import app.util.AppLog
import app.util.NetUtils

class WayPointDetailsLoader(
    private val activity: TileMapActivity,
    private val point: WayPoint,
    private val repository: WayPointRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val reverseGeocoder = NominatimReverseGeocoder(activity)
        val location = point.getLocation()
        val url = reverseGeocoder.buildReverseUrl(location.latitude, location.longitude)
        try {
            // A null result body skips parsing, leaving the name and description as they were.
            NetUtils().fetchText(url)
                .getResult()?.let { body ->
                    val json = JSONObject(body)
                    val roadName = reverseGeocoder.getRoadName(json)
                    val districtName = reverseGeocoder.getDistrictName(json)
                    // The name changes only when a road is found.
                    roadName?.let { point.setName(it) }
                    // The description is always set to the district, even when that is null.
                    point.setDescription(districtName)
                }

        } catch (e: JSONException) {
            // Only malformed JSON is caught here. Any other exception propagates and skips the
            // naming fallback below.
            AppLog.e(e)
        }
        // Runs whether or not geocoding succeeded, so a failed lookup still gets a generated name.
        if (point.getName().isNullOrBlank()) {
            point.setName(repository.nextFreeName(""))
        }
    }
}
