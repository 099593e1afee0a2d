package app.route2

import android.app.Application
import android.content.Context
import app.geo.features.GeoMarker
import app.geo.features.Overlay
import app.geo.features.PolygonObject
import app.routing.RouteProvider
import app.routing.RouteType
import app.util.GeoUtils
import app.util.GeodesicCalculator
import app.util.OffsetHelper
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.R.integer as MiscResourceIds
import com.miberen.mapapp.model.AGeoPoint
import java.util.Locale
import kotlin.math.min

/**
 * Create route overlays.
 *
 * @param context The [Context].
 */
class RouteBuilder(private val context: Context) {

    private val bearingCalculator = GeodesicCalculator.VincentyGeodesic()
    private val markerFactory = OffsetHelper()

    companion object {
        private var nextId: Long = 0

        /**
         * Get the number of requested segments for the given route definition points and
         * route requester.
         *
         * @return The number of segments the given route definition points
         *         should be split. 1 means request data only for the whole
         *         route including all the default route definition points.
         */
        fun resolveRequestCount(ctx: Context, routeRequester: RouteProvider, routeDefPoints: List<*>): Int {
            // Above the requester's point limit the route is never split and is requested as one
            // whole.
            if (routeDefPoints.size > routeRequester.maxPointsForSplitRequests()) return 1
            val maxAllowed = routeRequester.maxParallelRequests()
            val min = min(maxAllowed, ctx.resources.getInteger(MiscResourceIds.maxRouteRequestSegments))
            // A limit of -1 disables the distance check; otherwise a path not shorter than the
            // limit in metres (e.g. 50 km gives 50000) is requested in one piece.
            if (routeRequester.maxSegmentDistanceKm() != -1 && min != 1 && !(GeoUtils.pathLength(routeDefPoints) < routeRequester.maxSegmentDistanceKm() * 1000)) {
                return 1
            }
            // Splitting uses the smaller of the requester's parallel limit and the app's
            // configured segment maximum.
            return min
        }

        fun nextRouteId(): Long {
            // Ids start at 0 and grow by one per call for the process lifetime.
            val id = nextId
            nextId = id + 1

            return id
        }

        /**
         * Helper method to filter out route types not supported by this app.
         *
         * @param ctx The context object.
         * @param routeRequester The route requester to use.
         *
         * @return List of valid route types available
         */
        fun filterUnsupportedRoutes(ctx: Context, routeRequester: RouteProvider): List<RouteType> {
            val lang = Locale.getDefault().language
            val allRouteTypes = routeRequester.getRouteTypes(ctx, lang)
            val unsupported = ctx.resources.getStringArray(ArrayResIds.unsupportedRouteTypes)
            val result = ArrayList<RouteType>()
            for (type in allRouteTypes) {
                // Matching is by the route type's value string against the configured unsupported
                // list.
                val unsupportedType = unsupported.contains(type.type.value)
                if (!unsupportedType) {
                    result.add(type)
                }
            }
            return result
        }

        fun hasPackageFlag(app: Application): Boolean {
            val ctx = app.applicationContext
            val billing = MapAppSpecificsProvider.get(ctx).createOverlay(app)
            return billing.isEnabledFor(ctx, 32768)
        }

        fun isFeatureEnabled(ctx: Context): Boolean {
            val resources = ctx.resources
            return resources.getBoolean(AppResources.featureEnabled)
        }
    }

    /**
     * Create an [Overlay] for an arrow/marker route.
     *
     * @param points The points defining the arrow-/marker-route.
     * @param idxStart The index of the first point.
     * @param idxEnd The index of the last point.
     *
     * @return The [Overlay] outling the arrow/marker-route.
     */
    fun buildArrowRoute(points: ArrayList<AGeoPoint>, idxStart: Int, idxEnd: Int): Overlay {
        // A single point has no direction, so it becomes a marker instead of an outline.
        if (idxStart == idxEnd) return GeoMarker(context, nextRouteId(), points[idxStart], 15.0)

        val pointsS = ArrayList<AGeoPoint>()
        val pointsE = ArrayList<AGeoPoint>()

        val result = PolygonObject(context, nextRouteId())

        val lastIdx = idxEnd
        for (i in idxStart..idxEnd) {
            val p1 = points[i]
            // At the range ends the missing neighbour is replaced by the point itself.
            val p2 = if (i < lastIdx) points[i + 1] else p1
            // When idxStart is above 0, the preceding point outside the range still sets the
            // incoming direction.
            val p0 = if (i > 0) points[i - 1] else p1
            val prev = bearingCalculator.inverseBetween(p0, p1)
            val next = bearingCalculator.inverseBetween(p1, p2)

            // The offset direction combines the arrival bearing into p1 with the departure bearing
            // out of p1.
            val bearing = markerFactory.sideDirection(prev.finalBearing, next.initialBearing)
            val sPoints = markerFactory.sidePoints(p1, 15.0, bearing)
            pointsS.add(sPoints.p0)
            pointsE.add(sPoints.p1)
        }
        // the second side runs backwards so both sides form one closed outline
        pointsE.reverse()
        pointsS.addAll(pointsE)

        for (p in pointsS) {
            result.addGeoPoint(p)
        }

        return result
    }
}
