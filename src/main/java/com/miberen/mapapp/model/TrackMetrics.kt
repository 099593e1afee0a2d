package com.miberen.mapapp.model

/**
 * A track's measured totals as `app.util.TrackDialogs.formatSummary` shows them: its segments, the distance in
 * metres and the duration in milliseconds.
 */
class TrackMetrics(
    val segments: List<PointOfInterest.TrackSegmentRange>,
    val distance: Double,
    val duration: Long
)
