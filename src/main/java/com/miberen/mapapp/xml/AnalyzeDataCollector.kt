/*
 * Records what a KML-style parser saw in a document without keeping the data itself: counts of
 * containers, segments, track points and waypoints, the latest names, and flags for which track
 * fields are present. The parser drives it through the KmlDataCollection callbacks, and afterwards
 * hasData and dataType summarize the counts. It is Parcelable so the summary can travel in a
 * Bundle or Intent, with its fields written and read in one fixed order.
 */
package com.miberen.mapapp.xml

import android.os.Parcel
import android.os.Parcelable
import app.kml.KmlDataCollection
import app.util.AppLog
import com.miberen.mapapp.model.WayPoint
import java.util.Date

/**
 * Collects different kinds of data while parsing XML.
 */
class AnalyzeDataCollector : KmlDataCollection, Parcelable {

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AnalyzeDataCollector> {
            // Rebuilds through the Parcel constructor, which must read values in the order
            // writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel)=AnalyzeDataCollector(parcel)

            override fun newArray(size: Int): Array<AnalyzeDataCollector>? {
                return null
            }
        }
    }


    /**
     * Get the last seen/parsed container element.
     *
     * @return The last seen/parsed container element.
     */
    var containerElement: String? = null
        private set

    var lastWaypointName: String? = null
        private set

    var trackName: String? = null
        private set

    /**
     * The number of parsed track containers.
     */
    var containerCount: Int = 0
        private set

    var segmentCount: Int = 0
        private set

    var containsTimes = false
        private set

    var containsAltitudes = false
        private set

    var containsSpeeds = false
        private set
    var containsAccuracies = false
        private set

    // whether the last parsed waypoint has an altitude
    var waypointFlag = false
        private set

    constructor() : super()

    /**
     * Reads twelve values in exactly the writeToParcel order; booleans travel as ints, where any
     * value above 0 means true.
     */
    constructor(parcel: Parcel) : super() {
        containerElement = parcel.readString()
        lastWaypointName = parcel.readString()
        trackName = parcel.readString()
        waypointCount = parcel.readInt()
        waypointFlag = parcel.readInt() > 0
        containerCount = parcel.readInt()
        trackPointCount = parcel.readInt()
        segmentCount = parcel.readInt()
        containsTimes = parcel.readInt() > 0
        containsAltitudes = parcel.readInt() > 0
        containsSpeeds = parcel.readInt() > 0
        containsAccuracies = parcel.readInt() > 0
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later value shifts.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(containerElement)
        dest.writeString(lastWaypointName)
        dest.writeString(trackName)
        dest.writeInt(waypointCount)
        dest.writeInt(if (waypointFlag) 1 else 0)
        dest.writeInt(containerCount)
        dest.writeInt(trackPointCount)
        dest.writeInt(segmentCount)
        dest.writeInt(if (containsTimes) 1 else 0)
        dest.writeInt(if (containsAltitudes) 1 else 0)
        dest.writeInt(if (containsSpeeds) 1 else 0)
        dest.writeInt(if (containsAccuracies) 1 else 0)
    }

    override fun onContainerElement(name: String?) {
        AppLog.log("containerElementParsed:$name")
        containerElement = name
    }

    /**
     * Each call counts one more container; the name and the four contains flags are overwritten,
     * so they describe only the last track seen.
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
        containerCount++
        trackName = name
        this.containsTimes = containsTimes
        this.containsAltitudes = containsAltitudes
        this.containsSpeeds = containsSpeeds
        this.containsAccuracies = containsAccuracies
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
        trackPointCount++
    }

    override fun onSegment(name: String?) {
        segmentCount++
    }

    /**
     * The two checks together copy this waypoint's hasAltitude into waypointFlag: waypoints with,
     * with, then without altitude leave it false.
     */
    override fun onWayPoint(waypoint: WayPoint) {
        waypointCount++
        lastWaypointName = waypoint.getName()

        if (!waypointFlag && waypoint.hasAltitude()) {
            waypointFlag = true
        }

        if (!waypoint.hasAltitude()) {
            waypointFlag = false
        }
    }

    /**
     * True when any container, track point or waypoint was counted; segments alone do not count
     * here.
     */
    fun hasData(): Boolean {
        return containerCount > 0 || trackPointCount > 0 || waypointCount > 0
    }

    /**
     * Get the type of the data detected during parsing.
     * 0 = unknown, 1 = track data, 2 = waypoints, 3 = both.
     *
     * @return Returns the type of the data within the XML document.
     */
    val dataType: Int
        get() {
            var dataType = 0

            val hasWaypoints = waypointCount > 0
            // Segments count as track data here, so a document with only segments reports 1. For
            // example, 3 waypoints and 1 container give 3, while 3 waypoints and nothing else give
            // 2.
            val hasTrackData = containerCount > 0 || trackPointCount > 0 || segmentCount > 0

            if (hasWaypoints && hasTrackData) {
                dataType = 3
            } else if (!hasWaypoints && !hasTrackData) {
                dataType = 0
            } else if (hasTrackData) {
                dataType = 1
            } else if (hasWaypoints) {
                dataType = 2
            }

            return dataType
        }

}
