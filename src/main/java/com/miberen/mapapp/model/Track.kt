/*
 * Groups segments of TrackPoints under an optional PointOfInterest header and caches bounding
 * boxes at two levels. Each TrackSegment caches the box of its points, and Track caches the union
 * of its segments' boxes. addSegment, addPoint and setPoints set dirty flags, and the next
 * getBoundingBox call recomputes. Pruning and box building lock on the segment list and on each
 * point list.
 */
package com.miberen.mapapp.model

import app.route.TrackPoint

/**
 * This is just a POJO used to transport data.
 *
 */
class Track {

    /**
     * Holds the track info.
     */
    private var trackInfo: PointOfInterest? = null

    private val segments = ArrayList<TrackSegment>()

    private var boundsDirty: Boolean = false

    private var boundingBox: BBox84? = null

    constructor()

    constructor(trackInfo: PointOfInterest) {
        this.trackInfo = trackInfo
    }

    fun addSegment(trackSegment: TrackSegment) {
        segments.add(trackSegment)
        // This is the only place the track flag is set. Adding points to a segment already in the
        // list marks only that segment dirty, so the track box stays cached until another segment
        // is added.
        boundsDirty = true
    }

    /**
     * A segment with null or fewer than two points counts as empty. That is exactly the case where
     * its getBoundingBox returns null, so pruning never changes the union and the cached track box
     * stays valid.
     */
    fun removeEmptySegments() {
        segments.apply {
            synchronized(this) {
                val length = size
                // Collected first and removed afterwards so the list is not changed while it is
                // being indexed.
                val emptySegments = ArrayList<TrackSegment>()
                for (idx in 0 until length) {
                    val s = get(idx)
                    val points = s.getPoints()
                    if (points == null || points.size < 2) {
                        emptySegments.add(s)
                    }
                }

                for (s in emptySegments) {
                    segments.remove(s)
                }
            }
        }
    }

    /**
     * Calculates the current bounding box.
     */
    fun getBoundingBox(): BBox84? {
        segments.apply {
            synchronized(this) {
                val length = size
                // No segments gives null without touching the cache.
                if (length == 0) return null

                if (boundingBox == null || boundsDirty) {
                    var bbox: BBox84? = null
                    // Example: segments with 1, 5 and 3 points give idx0 = 1, so the second
                    // segment's box starts bbox and the third is unioned in. If every segment box
                    // is null, idx0 stays -1 and the cached box becomes null.
                    var idx0 = -1
                    for (idx in 0 until length) {
                        val s = get(idx)
                        val bb = s.getBoundingBox()
                        if (bb != null) {
                            idx0 = idx
                            bbox = BBox84(bb)
                            break
                        }
                    }

                    if (idx0 != -1) {
                        for (idx in idx0 + 1 until length) {
                            val bb = get(idx).getBoundingBox()
                            if (bb != null) {
                                bbox!!.union(bb)
                            }
                        }
                    }
                    boundingBox = bbox
                    boundsDirty = false
                }
            }
        }

        return boundingBox
    }

    fun hasSegments() = segments.isNotEmpty()

    fun getPointCount(): Int {
        var result = 0
        for (s in segments) {
            val points = s.getPoints()
            // A null point list counts as zero.
            result += points?.size ?: 0
        }
        return result
    }

    fun getSegmentCount(): Int {
        return segments.size
    }

    fun getTrackInfo() = trackInfo

    fun getSegments(): ArrayList<TrackSegment> = segments

    fun setTrackInfo(trackInfo: PointOfInterest?) {
        this.trackInfo = trackInfo
    }

    class TrackSegment {
        /**
         * Starts as an empty list. setPoints can replace it, even with null, after which addPoint
         * adds nothing.
         */
        private var points: ArrayList<TrackPoint>? = ArrayList()
        private var name: String? = null
        private var boundingBox: BBox84? = null
        private var boundsDirty: Boolean = false

        fun addPoint(trackPoint: TrackPoint) {
            points?.add(trackPoint)
            boundsDirty = true
        }

        fun getPoints(): ArrayList<TrackPoint>? = points

        fun setName(name: String?) {
            this.name = name
        }

        fun setPoints(points: ArrayList<TrackPoint>?) {
            this.points = points
            boundsDirty = true
        }

        /**
         * Calculates the current bounding box.
         */
        fun getBoundingBox(): BBox84? {
            points.apply {
                // Fewer than two points yields null rather than a box.
                if (this == null || size < 2)
                    return null

                // Locks on the point list itself, the same object addPoint appends to.
                synchronized(this) {
                    if (boundingBox == null || boundsDirty) {
                        boundingBox = BBox84.fromPoints(this)
                        boundsDirty = false
                    }
                }

                return boundingBox
            }
        }

        companion object
    }
}
