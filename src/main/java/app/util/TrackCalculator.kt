package app.util

import app.route.TrackPoint
import com.miberen.mapapp.model.Track

object TrackCalculator {

    /**
     * Returns null only when there are no segments; segments without points give an empty list.
     * Points are concatenated in segment order.
     */
    fun collectTrackPoints(track: Track): ArrayList<TrackPoint>? {
        val segments = track.getSegments()
        if (segments.size > 0) {
            val list = ArrayList<TrackPoint>()
            for (s in segments) {
                if (!s.getPoints().isNullOrEmpty()) {
                    list.addAll(s.getPoints()!!)
                }
            }
            return list
        }
        return null
    }

    /**
     * Calculate the total length of the track in meters.
     *
     * It is the sum of `GeoUtils.pathLength` over all segments.
     *
     * @param track The track to calculate for.
     * @return A value of `0.0` or above.
     */
    fun totalDistance(track: Track?): Double {
        var result = 0.0
        if (track != null && track.hasSegments()) {
            for (s in track.getSegments()) {
                // Summed per segment, so the gap between one segment's end and the next one's
                // start is not counted.
                result += GeoUtils.pathLength(s.getPoints())
            }
        }

        return result
    }

    /**
     * Return the duration in milliseconds of a timed track.
     *
     * @param pts list of timed points
     * @return The time of the last point minus the time of the first point, or -1 if the list
     * is `null` or has fewer than 2 points.
     */
    fun durationMillis(pts: List<TrackPoint>?): Long {
        return if (pts != null && pts.size >= 2) {
            val fTime = pts.first().time
            val lTime = pts.last().time

            // Only the two end points are read; this is negative if the last time is earlier than
            // the first.
            lTime - fTime
        } else -1

    }
}
