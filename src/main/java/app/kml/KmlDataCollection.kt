package app.kml

import com.miberen.mapapp.model.WayPoint
import java.util.Date

/**
 * Receives the data the importers read (waypoints, tracks, track points and segments).
 * The importers call the `add…` methods; subclasses decide what to keep by overriding the `on…` hooks.
 */
abstract class KmlDataCollection {

    /**
     * Number of waypoints seen (maintained by subclasses that count).
     */
    var waypointCount = 0
        protected set

    /**
     * Number of track points seen (maintained by subclasses that count).
     */
    var trackPointCount = 0
        protected set

    /**
     * Number of tracks added.
     */
    var trackCount = 0
        private set

    /**
     * The name of the imported document.
     */
    var documentName: String = ""

    /**
     * Paths of images referenced by the document (e.g. inside a KMZ).
     */
    val imagePaths = ArrayList<String>()

    /**
     * The files the document refers to, by their path inside the archive (KMZ), to be extracted along.
     */
    val assets: List<String>
        get() = imagePaths

    /**
     * A container element (document, folder …) has been read.
     */
    open fun onContainerElement(name: String?) {}

    /**
     * A track has been completed; its points were passed before by [onTrackPoint].
     */
    open fun onTrack(
        name: String?,
        desc: String?,
        activity: String?,
        containsTimes: Boolean,
        containsAltitudes: Boolean,
        containsSpeeds: Boolean,
        containsAccuracies: Boolean
    ) {}

    /**
     * A point of the current track has been read.
     */
    open fun onTrackPoint(
        lat: Double,
        lon: Double,
        hasAltitude: Boolean,
        alt: Double,
        time: Date?,
        hasSpeed: Boolean,
        speed: Double,
        hasAccuracy: Boolean,
        accuracy: Double
    ) {}

    /**
     * A track segment has been completed.
     */
    open fun onSegment(name: String?) {}

    /**
     * A waypoint has been read.
     */
    open fun onWayPoint(waypoint: WayPoint) {}

    fun addWaypoint(wp: WayPoint) = onWayPoint(wp)

    fun add(wp: WayPoint) = addWaypoint(wp)

    fun addTrackPoint(
        lat: Double,
        lon: Double,
        hasAltitude: Boolean,
        alt: Double,
        time: Date?,
        hasSpeed: Boolean,
        speed: Double,
        hasAccuracy: Boolean,
        accuracy: Double
    ) = onTrackPoint(lat, lon, hasAltitude, alt, time, hasSpeed, speed, hasAccuracy, accuracy)

    fun addSegment(name: String?) = onSegment(name)

    fun addTrack(
        name: String?,
        desc: String?,
        activity: String?,
        containsTimes: Boolean,
        containsAltitudes: Boolean,
        containsSpeeds: Boolean,
        containsAccuracies: Boolean
    ) {
        trackCount++
        onTrack(name, desc, activity, containsTimes, containsAltitudes, containsSpeeds, containsAccuracies)
    }
}
