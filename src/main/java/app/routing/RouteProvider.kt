package app.routing

import android.content.Context
import app.route.GeoPoint
import com.miberen.mapapp.model.BBox84

/**
 * A routing engine: calculates routes between given points for a [RouteType].
 */
interface RouteProvider {
    /** Higher values are preferred when several providers are available. */
    val priority: Int

    /** Maximum number of points per request (-1: no limit). */
    val maxWaypoints: Int

    /** Maximum number of alternative routes per request. */
    val maxAlternatives: Int

    /** Routes with more defining points than this are requested at once, not split into parallel parts. */
    fun maxPointsForSplitRequests(): Int = 0

    /** How many part requests may run at the same time. */
    fun maxParallelRequests(): Int = 1

    /** Longest route (km) that is split into parts, -1: no limit. */
    fun maxSegmentDistanceKm(): Int = -1

    /**
     * Requests a route through the given [points] (at least 2).
     * Caution: blocking, must not run on the main thread.
     */
    fun requestRoute(
        ctx: Context,
        routeType: RouteType,
        points: List<GeoPoint>,
        numAlternatives: Int = 0,
        allowFerry: Boolean
    ): RouteResult

    /** The route types this provider supports. */
    fun getRouteTypes(ctx: Context, lang: String): List<RouteType>

    /** Snaps the given points to the road network; null if not supported. */
    fun requestSettlePoints(
        ctx: Context,
        routeType: RouteType,
        settlePoints: List<GeoPoint?>,
        radius: Double,
        preferMainRoads: Boolean
    ): RouteResult?

    /** Checks whether the provider works (in the area [box]) and reports the outcome to [cb]. */
    fun runSampleRequest(ctx: Context, box: BBox84?, cb: (Boolean) -> Unit)
}
