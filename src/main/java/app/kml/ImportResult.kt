package app.kml

import app.route.TrackPoint
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.WayPoint
import java.util.Date

/**
 * Keeps the waypoints and tracks an importer has read.
 *
 * @param keepWayPoints set to false to count the waypoints only (e.g. when importing tracks)
 */
open class ImportResult(private val keepWayPoints: Boolean = true) : KmlDataCollection() {

    /**
     * The waypoints read, in document order.
     */
    val wayPoints = ArrayList<WayPoint>()

    /**
     * The tracks read (GPX routes too), in document order.
     */
    val tracks = ArrayList<Track>()

    private val segments = ArrayList<Track.TrackSegment>()
    private var segment = Track.TrackSegment()
    private var firstTime = -1L
    private var lastTime = -1L

    override fun onWayPoint(waypoint: WayPoint) {
        if (keepWayPoints) wayPoints.add(waypoint)
        waypointCount++
    }

    override fun onTrackPoint(
        lat: Double,
        lon: Double,
        hasAltitude: Boolean,
        alt: Double,
        time: Date?,
        hasSpeed: Boolean,
        speed: Double,
        hasAccuracy: Boolean,
        accuracy: Double
    ) {
        val tp = TrackPoint(lat, lon)
        if (hasAltitude) tp.setAltitude(alt.toFloat())
        if (time != null) {
            tp.setTime(time.time)
            if (firstTime == -1L) firstTime = time.time
            lastTime = time.time
        }
        if (hasSpeed) tp.setSpeed(speed.toFloat())
        if (hasAccuracy) tp.setAccuracy(accuracy.toFloat())
        segment.addPoint(tp)
        trackPointCount++
    }

    override fun onSegment(name: String?) {
        closeSegment(name)
    }

    private fun closeSegment(name: String?) {
        if (segment.getPoints().isNullOrEmpty()) return
        segment.setName(name)
        segments.add(segment)
        segment = Track.TrackSegment()
    }

    /**
     * Makes a [Track] of the segments read since the last track. The track info holds the activity as
     * description and the description as note (as the tracks database keeps them) and the flags of the
     * contained values; its priority is the duration in milliseconds.
     */
    override fun onTrack(
        name: String?,
        desc: String?,
        activity: String?,
        containsTimes: Boolean,
        containsAltitudes: Boolean,
        containsSpeeds: Boolean,
        containsAccuracies: Boolean
    ) {
        closeSegment(null)
        val info = PointOfInterest(name ?: "", activity, desc)
        info.visible = containsTimes
        info.editable = containsAltitudes
        info.modified = containsSpeeds
        info.locked = containsAccuracies
        if (containsTimes && firstTime != -1L) info.priority = lastTime - firstTime
        val track = Track(info)
        segments.forEach { track.addSegment(it) }
        segments.clear()
        firstTime = -1L
        lastTime = -1L
        tracks.add(track)
    }

    /**
     * The number of tracks read.
     */
    fun count() = tracks.size
}
