/*
 * Builds an elevation profile for a route. The profile is a list of points, each with its
 * elevation and cumulative distance from the start, plus totals for distance, min and max
 * elevation, ascent and descent. Data enters through fromPoints or loadRoute, which both run
 * computeSegments (loadRoute off the main thread), or through setData, which stores precomputed
 * values as given. append joins another route's profile onto the end of this one, and
 * getElevationAt interpolates the profile at any distance.
 */
package app.route

import android.content.Context
import app.util.GeoDistance
import com.miberen.mapapp.CM
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

class Route {

    /**
     * fetchRoute calls onFinished on the main dispatcher after the segments have been assigned.
     */
    interface RouteCallback {

        fun onStarted()

        fun onFinished(route: Route)
    }

    /**
     * A single point of a route with its elevation and its distance from the start.
     */
    class RoutePoint {

        /**
         * Used for profiles built from bare numbers in setData and append, so no GeoPoint is kept.
         */
        constructor(elevation: Double, dist: Double) {
            point = null
            this.elevation = elevation
            this.distance = dist
        }

        /**
         * The elevation is taken from the point's altitude.
         */
        constructor(gp: GeoPoint, dist: Double) {
            point = gp
            elevation = gp.altitude.toDouble()
            this.distance = dist
        }

        private val point: GeoPoint?
        val elevation: Double
        var distance: Double

    }

    /**
     * Stays null until a route is loaded; it and the statistics below are written only by
     * computeSegments, append and setData.
     */
    var segments: ArrayList<RoutePoint>? = null
        private set
    var totalDistance: Double = 0.0
        get() = field
        private set(value) {
            field = value
        }
    var minElevation: Double = 0.0
        get() = field
        private set(value) {
            field = value
        }
    var maxElevation: Double = 0.0
        get() = field
        private set(value) {
            field = value
        }
    var ascent: Double = 0.0
        get() = field
        private set(value) {
            field = value
        }
    var descent: Double = 0.0
        get() = field
        private set(value) {
            field = value
        }

    /** True if the route has elevation data. */
    val hasElevationData: Boolean
        get() = hasElevation

    /**
     * A route whose points all share one elevation counts as having no elevation data.
     */
    private var hasElevation = false

    /**
     * The total distances at which appended routes start.
     */
    val distanceMarks = ArrayList<Double>()

    /**
     * The constant ID of the route provider, -1 if not set.
     */
    var provider: Int = -1

    /**
     * The classes Distance calculator.
     *
     * @see GeoDistance
     */
    private val distanceCalculator = GeoDistance()

    /**
     * Maps provider codes 1 to 7 to display names; -1 and any unknown code fall back to the
     * default name resource.
     */
    fun getProviderName(ctx: Context): String {
        return when (provider) {
            1 -> CM.getLocalizedString("gps")
            2 -> "SRTM/Northwind Maps"
            3 -> "Import"
            4 -> "Graphhopper"
            5 -> "BRouter"
            6 -> "OpenRouteService.org"
            7 -> "Route Provider"
            -1 -> ctx.getString(R.string.default_provider_name)
            else -> ctx.getString(R.string.default_provider_name)
        }
    }

    private fun computeSegments(list: List<GeoPoint>, distances: ArrayList<Double>?): ArrayList<RoutePoint> {
        val segments = ArrayList<RoutePoint>()
        var prevPoint: GeoPoint? = null
        descent = 0.0
        ascent = 0.0
        totalDistance = 0.0
        // Sentinels so that the first point always replaces both extremes.
        maxElevation = -Double.MAX_VALUE
        minElevation = Double.MAX_VALUE
        // Supplied distances are used only when there is one per point, and they are taken as
        // cumulative values, not per-step increments; the first point always gets distance 0
        // because it has no predecessor.
        val useDists = distances?.size == list.size
        var idx = 0
        for (point in list) {
            val ele = point.altitude.toDouble()
            if (prevPoint != null) {
                if (useDists) {
                    totalDistance = distances!![idx]
                } else {
                    val d = distanceCalculator.distanceBetween(prevPoint, point).toDouble()
                    totalDistance += d
                }
                // Rises add to ascent and drops to descent, e.g. altitudes 100, 120, 110 give
                // ascent 20, descent 10, min 100 and max 120.
                val diffA = ele - prevPoint.altitude
                if (diffA > 0) {
                    ascent += diffA
                } else if (diffA < 0) {
                    descent += -diffA
                }
            }
            maxElevation = max(maxElevation, ele)
            minElevation = min(minElevation, ele)
            segments.add(RoutePoint(point, totalDistance))
            prevPoint = point
            idx++
        }
        // False for an empty list or when every point has the same elevation, so a flat route
        // reports no elevation data.
        hasElevation =
            !segments.isEmpty() && maxElevation != minElevation && maxElevation != -Double.MAX_VALUE && minElevation != Double.MAX_VALUE
        return segments
    }

    private fun fetchRoute(gPoints: List<GeoPoint>, callback: RouteCallback?) {
        // Segment computation runs on the Default dispatcher, while segments is assigned and the
        // callback fired back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val bg = withContext(Dispatchers.Default) {
                computeSegments(gPoints, null)
            }

            segments = bg
            callback?.onFinished(this@Route)
        }

    }

    /**
     * Append a route.
     *
     * The appended route must have elevation data. Otherwise, the
     * append operation is aborted.
     */
    fun append(toAppend: Route) {
        if (!toAppend.hasElevation) return

        // Checked before segments is created, so a route without points takes over the appended
        // min and max instead of mixing them with the sentinel or zero values left from before.
        val wasEmpty = segments.isNullOrEmpty()
        if (segments == null) segments = ArrayList()
        // Records where the appended part begins, e.g. 5000 if this route was 5000 long so far.
        distanceMarks.add(totalDistance)
        val size = toAppend.segments?.size ?: 0
        for (i in 0 until size) {
            val src = toAppend.segments!![i]
            // Shifts each distance by this route's length, so with a total of 5000 an appended
            // point at 300 becomes 5300.
            val rp = RoutePoint(src.elevation, src.distance + totalDistance)

            segments?.add(rp)
        }
        hasElevation = true
        // Must come after the loop, which uses the old total as its offset.
        totalDistance += toAppend.totalDistance
        minElevation = if (wasEmpty) toAppend.minElevation else min(minElevation, toAppend.minElevation)
        maxElevation = if (wasEmpty) toAppend.maxElevation else max(maxElevation, toAppend.maxElevation)
        ascent += toAppend.ascent
        descent += toAppend.descent
    }

    /**
     * Get the elevation at the given distance.
     *
     * @param distance The distance to the start of the route where the elevation should be picked from.
     * @return The elevation at the given distance or 0 if no match for the distance can be found.
     */
    fun getElevationAt(distance: Double): Double {
        val segments = this.segments
        if (segments == null || segments.size == 0) return 0.0
        // Distance 0 and distances at or past the end return the first or last elevation without
        // interpolating.
        if (distance == 0.0 && segments.size > 0) return segments.first().elevation
        val dLen = segments.size
        if (distance >= totalDistance) {
            return segments.last().elevation
        }
        var step = 1
        var segStart: RoutePoint? = null
        var segEnd: RoutePoint? = null
        // Finds the first point whose distance reaches the requested one; the point before it
        // starts the segment.
        while (step < dLen) {
            segEnd = segments[step]
            if (segEnd.distance >= distance) {
                break
            }
            step++
        }
        segStart = segments[step - 1]
        val segDist = distance - segStart.distance
        val segLen = segEnd!!.distance - segStart.distance
        // Linear interpolation: a start at distance 100 with elevation 50 and an end at 200 with
        // 70 give, for distance 150, factor 0.5 and elevation 60.
        val factor = segDist / segLen
        val startAlt = segStart.elevation
        val waypointAlt = segEnd.elevation
        val altDiff = waypointAlt - startAlt
        return startAlt + altDiff * factor
    }

    /**
     * Load a new route.
     *
     * Listen to the finished processing with a [RouteCallback] object.
     */
    fun loadRoute(gPoints: List<GeoPoint>, cb: RouteCallback): Route {
        // Returns at once; segments is filled later, and the callback signals when.
        fetchRoute(gPoints, cb)
        return this
    }

    /**
     * Create the route from a list of points.
     */
    fun fromPoints(gPoints: List<GeoPoint>, distances: ArrayList<Double>? = null): Route {
        // Runs on the calling thread, unlike loadRoute.
        segments = computeSegments(gPoints, distances)
        return this
    }

    /**
     * Set the route data and return this instance.
     *
     * @param alts The elevation values of the route.
     * @param distances The distance values of the route.
     */
    fun setData(alts: List<Number>,
                distances: List<Number>,
                totalDistance: Double,
                minElevation: Double,
                maxElevation: Double,
                ascent: Double,
                descent: Double): Route {

        // distances needs at least as many entries as alts, otherwise indexing throws; extra
        // distances are ignored.
        val routeSegments = ArrayList<RoutePoint>()
        var idx = 0
        val eLen = alts.size
        val dLen = distances.size
        val size = alts.size
        while (idx < size) {
            routeSegments.add(RoutePoint(alts[idx].toDouble(), distances[idx].toDouble()))
            idx++
        }
        // Unlike computeSegments, any non-empty list counts as having elevation, and the totals
        // are stored as given without being recomputed.
        this.hasElevation = size > 0
        this.totalDistance = totalDistance
        this.segments = routeSegments
        this.minElevation = minElevation
        this.maxElevation = maxElevation
        this.ascent = ascent
        this.descent = descent

        return this
    }

    companion object
}
