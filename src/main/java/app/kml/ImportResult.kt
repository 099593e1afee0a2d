package app.kml

import com.miberen.mapapp.model.WayPoint

/**
 * Keeps the waypoints an importer has read.
 */
open class ImportResult : KmlDataCollection() {

    /**
     * The waypoints read, in document order.
     */
    val wayPoints = ArrayList<WayPoint>()

    override fun onWayPoint(waypoint: WayPoint) {
        wayPoints.add(waypoint)
        waypointCount++
    }
}
