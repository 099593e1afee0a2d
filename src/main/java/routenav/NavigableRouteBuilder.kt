package routenav

import android.content.Context
import android.location.Location
import app.db.RouteDatabase
import app.route.RouteInfo
import com.miberen.mapapp.model.BBox84
import navigation.BaseLayer
import navigation.NavigableRoute

/**
 * Builds the [NavigableRoute] of a stored route: its points, their box, its length and its instructions,
 * all read from the route database.
 */
object NavigableRouteBuilder {

    fun build(ctx: Context, routeInfo: RouteInfo): NavigableRoute {
        val db = RouteDatabase.getOrCreate(ctx)
        // a routed route's instructions index its contour; a drawn route has only its points
        val points = db.getContourPoints(routeInfo.id)?.takeIf { it.size > 1 } ?: db.getRoutePoints(routeInfo.id)
        val routePoints = points.map { BaseLayer(it.latitude, it.longitude, it.altitude) }
        val first = points.firstOrNull()
        val bbox = if (first != null) BBox84(first.latitude, first.longitude, first.latitude, first.longitude) else BBox84()
        var length = 0.0
        val d = FloatArray(1)
        points.forEachIndexed { i, p ->
            bbox.extendTo(p.latitude, p.longitude)
            if (i > 0) {
                val q = points[i - 1]
                Location.distanceBetween(q.latitude, q.longitude, p.latitude, p.longitude, d)
                length += d[0]
            }
            routePoints[i].distance = length
        }
        return NavigableRoute(routeInfo, bbox, routePoints, length, db.getInstructions(routeInfo.id))
    }
}
