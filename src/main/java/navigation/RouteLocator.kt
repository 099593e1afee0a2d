/*
 * Locates a position relative to a NavigableRoute. The companion builds route points with
 * cumulative distances. findNearestPoint searches only the points after the last passed one.
 * findNearestRoutePoint also requires the position to lie on the expected side of that point's
 * parting line, or of the next point's line. findSegmentWithinDistance returns the first segment,
 * starting at the last passed point, that lies within a distance limit. The probe point is
 * overwritten on each call.
 */
package navigation

import android.location.Location
import app.route.GeoPoint
import app.util.AreaCalculator
import app.util.GeoDistance
import app.util.GeodesicCalculator
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.max

class RouteLocator() {

    private val segmentHelper = GeodesicCalculator.LocationGeodesic()
    private val distanceCalc = AreaCalculator()
    private val probe = AGeoPoint()

    companion object {

        // The first point keeps BaseLayer's initial distance. Each later point gets the running
        // total, so gaps of 100 and 50 give distances 100 and 150 and a total length of 150.
        fun buildRoute(geoPoints: List<GeoPoint>, geoDistance: GeoDistance): Pair<List<BaseLayer>, Double> {
            var lastPoint: BaseLayer? = null
            val routePoints = mutableListOf<BaseLayer>()
            var totalLength = 0.0
            for (p in geoPoints) {
                val routePoint = BaseLayer(p)
                lastPoint?.let { last ->
                    totalLength += geoDistance.distanceBetween(last, routePoint)
                    routePoint.distance = totalLength
                }
                routePoints.add(routePoint)
                lastPoint = routePoint
            }
            return Pair(routePoints, totalLength)
        }
    }

    fun findNearestRoutePoint(navigableRoute: NavigableRoute, lat: Double, lng: Double): BaseLayer? {
        val rp = findNearestPoint(navigableRoute, lat, lng)
        if (rp == null) {
            return null
        }
        val partingLine = navigableRoute.getPointInfo(rp)
        // The nearest point is accepted only when the position lies on its parting line's
        // reference side.
        if (partingLine != null && partingLine.side == partingLine.sideOf(lat, lng)) {
            return rp
        }
        var rpIdx = navigableRoute.routePoints.indexOf(rp)
        // The following point is tried only when rp's index is below size - 2, for example up to
        // index 7 in a 10-point route. Otherwise the method returns null.
        if (rpIdx == -1 || rpIdx >= navigableRoute.routePoints.size - 2) {
            return null
        }
        val nextPoint = navigableRoute.routePoints[++rpIdx]
        val nextInfo = navigableRoute.getPointInfo(nextPoint)
        if (nextInfo != null && nextInfo.side == nextInfo.sideOf(lat, lng)) {
            return nextPoint
        }
        return null
    }

    fun findNearestPoint(navigableRoute: NavigableRoute, lat: Double, lng: Double): BaseLayer? {
        val points = navigableRoute.routePoints
        var result: BaseLayer? = null
        // The search starts just after the last passed point. With no point passed,
        // findLastPassedIndex returns -1 and the search starts at 0. If every point is passed, the
        // range is empty and the result is null.
        val lastPassedIndex = max(0, navigableRoute.findLastPassedIndex() + 1)
        var minDist = Double.MAX_VALUE
        for (i in lastPassedIndex..<points.size) {
            val point = points[i]
            val dist = segmentHelper.distanceMeters(lat, lng, point.latitude, point.longitude)
            if (dist < minDist) {
                result = point
                minDist = dist
            }
        }
        return result
    }

    fun findSegmentWithinDistance(
        navigableRoute: NavigableRoute,
        lat: Double,
        lng: Double,
        maxDistance: Double
    ): PointOnRouteInfo? {
        probe.set(lat, lng)
        // Go forward from the last passed point and return the first segment close enough.
        val routePoints = navigableRoute.routePoints
        // This search starts at the last passed point itself, so the segment leading away from
        // that point is included.
        val lastPassedIndex = max(0, navigableRoute.findLastPassedIndex())
        val len = routePoints.size - 1
        for (i in lastPassedIndex..<len) {
            val p1 = routePoints[i]
            val p2 = routePoints[i + 1]
            val dist = distanceCalc.distanceToSegment(probe, p1, p2)
            // The first segment in range is returned, not the closest one.
            if (dist <= maxDistance) {
                return PointOnRouteInfo(p1, p2, dist)
            }
        }
        return null
    }

    data class PointOnRouteInfo(
        val startPoint: BaseLayer,
        val endPoint: BaseLayer,
        val distanceToLine: Double
    )

    /**
     * When no maxDistance is given, the limit defaults to 2.5 in the units of distanceToSegment.
     */
    fun findSegmentAtLocation(navigableRoute: NavigableRoute, loc: Location, maxDistance: Double = 2.5): PointOnRouteInfo? {
        return findSegmentWithinDistance(navigableRoute, loc.latitude, loc.longitude, maxDistance)
    }
}
