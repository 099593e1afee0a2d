/*
 * Walks a segment's points once, summing the distance between neighbours and tracking the top
 * speed. Depending on the display options, it records each point's speed, accuracy and cumulative
 * distance, offset by the distance passed in. Nothing is computed unless labels are shown and
 * points exist. In that case it sets length, top speed, first and last times, duration, average
 * speed and point count.
 */
package com.miberen.mapapp.model

import android.graphics.PointF
import app.route.TrackPoint
import app.util.GeoDistance
import kotlin.math.max

/**
 * (optional) calculated statistics for a track segment.
 *
 * @param points optional list of track points.
 * @param distance distance covered before this segment
 */
open class SegmentStats(val points: ArrayList<TrackPoint>?, distance: Double, config: BoundedItemBase.DisplayOptions) : BoundedItemBase() {
    private val calculator = GeoDistance()

    init {
        south = distance
        if (config.showLabels && points != null && points.isNotEmpty()) {
            val size = points.size
            var prev = points.first()
            var segLen = 0.0
            var maxSpeed = 0.0
            for (idx in points.indices) {
                val tp = points[idx]
                if (idx > 0) {
                    segLen += calculator.distanceBetween(prev, tp)
                    prev = tp
                }
                maxSpeed = max(maxSpeed, tp.speed.toDouble())
                // Distance of this point from the track start: the offset before this segment plus
                // the length walked so far. The first point gets the offset alone.
                val dist = (segLen + distance).toFloat()
                if (config.showArrows) {
                    this@SegmentStats.pois.add(PointF(dist, tp.speed))
                }
                if (config.showDistance) {
                    this@SegmentStats.waypoints.add(PointF(dist, tp.accuracy))
                }
                if (config.showTurns) {
                    this@SegmentStats.routeLines.add(segLen + distance)
                }
            }
            this@SegmentStats.north = segLen
            this@SegmentStats.east = maxSpeed
            this@SegmentStats.endTime = if (size > 0) points.first().time else 0
            this@SegmentStats.lastModified = if (size > 0) points.last().time else 0
            // Duration. endTime holds the first point's time and lastModified the last point's, so
            // 1000 and 61000 give 60000 ms.
            this@SegmentStats.startTime = this@SegmentStats.lastModified - this@SegmentStats.endTime
            this@SegmentStats.west = if (startTime > 0) segLen / (startTime.toDouble() / 1000.0) else 0.0
            this@SegmentStats.zoomLevel = size
        }
    }
}
