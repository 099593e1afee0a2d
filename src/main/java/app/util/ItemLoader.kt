/*
 * Turns a stored track into a saved route on a background coroutine. Track info and points are
 * read, simplified and optionally reversed on the IO dispatcher, then converted to geo points,
 * wrapped in a route named after the track and saved. Whatever the save returns is handed to the
 * callback, which runs on the Default dispatcher and not on the main thread. If no points are
 * left, nothing is saved and the callback is never called.
 */
package app.util

import android.content.Context
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.route.RouteInfo
import app.route.RouteResult
import app.route.TrackPoint
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper to load [TrackPoint]s by a given id and convert the result to a [RouteResult].
 */
object ItemLoader {

    /**
     * Load [TrackPoint]s by a given id, convert the result to a [RouteResult] and save it as a route.
     * The value returned when saving is passed to [cb].
     */
    fun load(ctx: Context, id: Long, reverse: Boolean, cb: (Long) -> Unit) {
        val tDb = TrackDatabase.getOrCreate(ctx)
        val worker = CoroutineScope(Dispatchers.Default)
        worker.launch {
            val rtDb = RouteDatabase.getOrCreate(ctx)

            val routeResult = withContext(Dispatchers.IO) {
                val trackInfo = tDb.getTrackInfo(id)

                val trackpoints = tDb.getPoints(id)

                val pathSimplifier = PathSimplifier(PathSimplifier.Metric.DistanceMetric(), TrackPoint(0.0, 0.0))
                val simplifiedPoints = pathSimplifier.simplify(2.5f, trackpoints)

                // Reversing happens in place and before the conversion, so the route's start and
                // end and its geo points all follow the reversed order.
                if (reverse) simplifiedPoints.reverse()

                val sb = StringBuilder(ctx.getString(if (reverse) ResourceIds2.route_from_reversed_track else AppResources2.StringRes.route_from_track))
                val name = trackInfo?.getName()

                if (!name.isNullOrBlank()) {
                    // The track name is added only when it has non-blank text, quoted in single
                    // quotes, e.g. name Hike gives the prefix followed by 'Hike'.
                    sb.append(" \'$name\'")
                }

                val routeInfo = RouteInfo(sb.toString())
                val geoPoints = ArrayList<AGeoPoint>(simplifiedPoints.size)

                for (trackpoint in simplifiedPoints) {
                    geoPoints.add(trackpoint.getGeoPoint())
                }

                // Stops here on an empty list, because the bounding box and the first() and last()
                // calls below need at least one point.
                if (geoPoints.isEmpty()) return@withContext null

                val bbox = BBox84.fromPoints(geoPoints)

                // The second list holds only the first and last point as the route's endpoints,
                // while the full point list is passed as the path.
                RouteResult(
                    routeInfo,
                    bbox,
                    listOf(geoPoints.first(), geoPoints.last()),
                    geoPoints
                ).run {
                    // run yields the result of saveRoute, so that value, not the RouteResult,
                    // becomes routeResult and is passed to the callback.
                    rtDb.saveRoute(this)
                }
            }

            if (routeResult != null) cb(routeResult)
        }
    }
}
