package app.route

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

/**
 * A collection of [AGeoPoint]s and their bounding box.
 */
class GeoPointList {

    val points = ArrayList<AGeoPoint>()
    val bbox = BBox84()
    /**
     * Becomes true on the first added point and never goes back to false.
     */
    private var started = false

    /**
     * Add a new location to the end of the line by specifying
     * the [lat]itude and [lon]gitude.
     */
    fun addCoords(lat: Double, lon: Double) {
        addPoint(AGeoPoint(lat, lon))
    }

    /**
     * Add a new [AGeoPoint] to the end of the line.
     */
    fun addPoint(point: AGeoPoint) {
        points += point

        val pLat = point.latitude
        val pLon = point.longitude

        // The first point sets the box to that single point; later points only widen it.
        if (!started) {
            bbox.set(pLat, pLon, pLat, pLon)
            started = true
            return
        }

        bbox.extendTo(pLat, pLon)
    }
}
