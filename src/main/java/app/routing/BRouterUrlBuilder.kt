/*
 * Builds a query URL from the route type and waypoints. BRouterEngine uses it as a cache key.
 */
package app.routing

import app.route.GeoPoint
import app.util.GeoUtils

object BRouterUrlBuilder {
    fun buildUrl(
        routeType: RouteType,
        points: List<GeoPoint>,
        format: String? = "gpx"
    ) = StringBuilder("https://routing.example/brouter?lonlats=").apply {
        append(formatLonLats(points))
        // A null format is written as the text "null" by the string template.
        append("&nogos=&alternativeidx=0&format=$format&timode=3")
        routeType.profile?.also {
            append("&profile=$it")
        }
    }.toString()

    /**
     * Writes "lon,lat" pairs, each value formatted by GeoUtils.formatPrecise and joined by "|"
     * with no trailing separator. Two points give "lonA,latA|lonB,latB", and an empty list gives
     * an empty string.
     */
    private fun formatLonLats(wayPoints: List<GeoPoint>) = StringBuilder().apply {
        wayPoints.forEachIndexed { index, pt ->
            append(GeoUtils.formatPrecise(pt.longitude))
            append(",")
            append(GeoUtils.formatPrecise(pt.latitude))
            if (index < wayPoints.size - 1) {
                append("|")
            }
        }
    }.toString()
}
