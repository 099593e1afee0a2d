/*
 * Aggregates track statistics for one segment or for all of them. Each segment gets its own
 * SegmentStats, whose results are folded in: point counts, lengths and durations are summed, while
 * top speed and last time take the maximum. With several segments the per-segment chart lists are
 * concatenated; with exactly one segment, the getters return that segment's lists directly.
 */
package com.miberen.mapapp.model

import android.graphics.PointF
import app.route.TrackPoint
import kotlin.math.max

/**
 * Calculated statistics for a [Track]
 *
 * For [Track]s with multiple segments, this one aggregates the values.
 *
 * @param segIdx index of the segment to use, -1 for all segments
 */
class CompositeTrackStats(track: Track, segIdx: Int, config: BoundedItemBase.DisplayOptions) : BoundedItemBase() {
    val segments = ArrayList<SegmentStats>()
    /**
     * Merged lists across segments. init fills them only when more than one segment is used, so
     * otherwise they stay empty.
     */
    private val ownPoints = ArrayList<TrackPoint>()
    private val accuracyPoints = ArrayList<PointF>()
    private val speedPoints = ArrayList<PointF>()
    private val distances = ArrayList<Double>()

    /**
     * With exactly one segment, the segment's own list is returned. With zero or several segments,
     * the merged list is returned, and it is empty for a track without segments.
     */
    override fun getRouteLines(): ArrayList<Double> {
        return if (segments.size == 1) segments.first().routeLines else distances
    }

    override fun getWaypoints(): ArrayList<PointF> {
        return if (segments.size == 1) segments.first().waypoints else accuracyPoints
    }

    override fun getPois(): ArrayList<PointF> {
        return if (segments.size == 1) segments.first().pois else speedPoints
    }

    val points: ArrayList<TrackPoint>?
        get() = if (segments.size == 1) segments.first().points else ownPoints

    init {
        var segmentIdx = 0
        val _segments = if (segIdx == -1) track.getSegments() else arrayListOf(track.getSegments()[segIdx])
        val segCount = _segments.size
        for (ts in _segments) {
            val pointList = ts.getPoints()
            // Passing the running length makes this segment's chart distances continue after the
            // total of the earlier segments.
            val segStats = SegmentStats(pointList, north, config)
            this.zoomLevel += pointList?.size ?: 0
            this.north += segStats.north
            this.east = max(this.east, segStats.east)
            this.startTime += segStats.startTime
            if (segmentIdx == 0) this.endTime = segStats.endTime
            this.lastModified = this.lastModified.coerceAtLeast(segStats.lastModified)
            // Average speed, recomputed after each segment. For example, 1500 m over 600000 ms
            // gives 1500 / 600 = 2.5 m/s; a zero duration yields 0.0.
            this.west = if (startTime > 0) north / (startTime.toDouble() / 1000.0) else 0.0
            segments.add(segStats)
            if (segCount > 1) {
                if (pointList != null) {
                    ownPoints.addAll(pointList)
                }
                if (config.showDistance) {
                    accuracyPoints.addAll(segStats.waypoints)
                }
                if (config.showArrows) {
                    speedPoints.addAll(segStats.pois)
                }
                if (config.showTurns) {
                    distances.addAll(segStats.routeLines)
                }
            }
            segmentIdx++
        }
    }

    /** The length in metres (the generalize screen's statistics). */
    val length: Double get() = totalDistance()

    constructor(track: Track, config: BoundedItemBase.DisplayOptions = BoundedItemBase.DisplayOptions()) : this(track, -1, config)
}
