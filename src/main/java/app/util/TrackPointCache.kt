package app.util

import app.route.TrackPoint
import app.util.PathSimplifier.Strategy.Default as DefaultStrategy
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * Provides the points for a zoom level of a map. The points will be already simplified to avoid too many points per zoom level.
 *
 */
class TrackPointCache(
    private val parent: TrackPointCache? = null,
    private val keepFull: Boolean = false
) {

    /** Bounds of all points */
    var bounds: BBox84? = null
        private set

    var firstPoint: AGeoPoint? = null
        private set

    var lastPoint: AGeoPoint? = null
        private set

    private val fullPoints = ArrayList<AGeoPoint>()
    private val level10 = ArrayList<AGeoPoint>()
    private val level100 = ArrayList<AGeoPoint>()
    private val level1000 = ArrayList<AGeoPoint>()
    private val level10000 = ArrayList<AGeoPoint>()

    /** Indicates wether a load process is in progress or not */
    private var loading = false

    /** Indicates wether loading was finished */
    var finished = false

    /**
     * Store the given points (target zoom levels)
     *
     * @param pFullPoints the points in zoom level 17 (17+)
     */
    private fun rebuildLevels(pFullPoints: ArrayList<AGeoPoint>) {
        bounds = BBox84.fromPoints(pFullPoints)

        val strategy = DefaultStrategy()
        val simplifier = PathSimplifier(strategy, AGeoPoint(0.0, 0.0))

        level10.clear()
        level10.addAll(simplifier.simplify(10f, pFullPoints))

        level100.clear()
        // Each level is simplified from the previous one, not from the full points, so these steps
        // must run in this order.
        level100.addAll(simplifier.simplify(100f, level10))

        level1000.clear()
        level1000.addAll(simplifier.simplify(1000f, level100))

        level10000.clear()
        level10000.addAll(simplifier.simplify(10000f, level1000))

        // Parent points are prepended after simplification, so they are not simplified again. Both
        // loaders pass fullPoints itself as pFullPoints, so fullPoints gains the parent points as
        // well.
        parent?.let { pCache ->
            fullPoints.addAll(0, pCache.fullPoints)
            level10.addAll(0, pCache.level10)
            level100.addAll(0, pCache.level100)
            level1000.addAll(0, pCache.level1000)
            level10000.addAll(0, pCache.level10000)
            bounds?.union(pCache.bounds)
        }

        // pFullPoints already holds the prepended parent points here, so firstPoint comes from the
        // parent when it has any. If the combined list is empty, both points keep their previous
        // values.
        if (pFullPoints.size > 0) {
            firstPoint = pFullPoints.first()
            lastPoint = pFullPoints.last()
        }
    }

    /**
     * Picks the most suitable reference data to retrieve the points from.
     *
     * @param intZoom the integer zoom level
     * @param fraction the zoom level fraction (0f ..1f)
     * @return a list of points
     */
    fun pickLevel(intZoom: Int, fraction: Float): ArrayList<AGeoPoint> {
        // Any nonzero fraction rounds up to the next zoom. Zoom 8 with fraction 0.3 gives 9 and
        // uses level100, while fraction 0 stays at 8 and uses level1000.
        val zoomWithFraction = intZoom + ceil(fraction).toInt()

        return if (zoomWithFraction < 6) {
            level10000
        } else if (zoomWithFraction < 9) {
            level1000
        } else if (zoomWithFraction < 12) {
            level100
        } else if (!keepFull && zoomWithFraction >= 17) {
            fullPoints
        } else {
            level10
        }
    }

    /**
     * Callback interface for loading the points
     */
    interface LoadCallback {
        /**
         * Called, after the points where loaded.
         */
        fun onLoaded(cache: TrackPointCache)
    }

    /**
     * Provide AGeoPoints to create the zoom level data
     *
     * @param gPoints the points to load
     * @param callback the load callback
     */
    fun loadPoints(gPoints: List<AGeoPoint>, callback: LoadCallback) {
        // A call made while loading is dropped, and its callback is never invoked.
        if (loading) return

        finished = false
        loading = true

        // Start a coroutine
        CoroutineScope(Dispatchers.Default).launch {
            // Create the cached points
            fullPoints.clear()
            fullPoints.addAll(gPoints)
            rebuildLevels(fullPoints)

            // Done. Release the lock and notify the submitter
            loading = false
            finished = true
            // Runs on a Dispatchers.Default thread, not the main thread.
            callback.onLoaded(this@TrackPointCache)
        }
    }

    /**
     * Provide a tracks list to create the zoom level data
     *
     * @param trackPoints the points to load
     * @param callback the load callback
     */
    fun loadTracks(trackPoints: ArrayList<TrackPoint>, callback: LoadCallback) {
        if (loading) return

        loading = true

        // Start a coroutine
        CoroutineScope(Dispatchers.Default).launch {
            // Create the cached points
            fullPoints.clear()
            trackPoints.forEach { tp -> fullPoints.add(tp.getGeoPoint()) }
            rebuildLevels(fullPoints)

            // Done. Release the lock and notify the submitter
            loading = false
            finished = true
            callback.onLoaded(this@TrackPointCache)
        }
    }

}
