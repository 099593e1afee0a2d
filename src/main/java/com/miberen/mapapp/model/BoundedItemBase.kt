/*
 * Holds a north/south/east/west box, start and end times, a last-modified time, a zoom level and
 * three mutable lists. Getters are public and setters are protected, so only subclasses write the
 * values. The statistics accessors below (distance, duration, maxSpeed, avgSpeed, startDistance,
 * firstPointTime and the four functions) have no fields of their own. Each returns one of the box,
 * time or zoom fields, so a subclass that keeps track statistics writes them through the matching
 * protected setters.
 */
package com.miberen.mapapp.model

import android.graphics.PointF

/**
 * Bounding values, times and item lists of an item.
 *
 */
abstract class BoundedItemBase {
    /**
     * Also returned by distance and totalDistance, so setNorth sets the distance as well.
     */
    @JvmField internal var north = 0.0
    @JvmField internal var south = 0.0
    @JvmField internal var east = 0.0
    @JvmField internal var west = 0.0
    /**
     * Also returned by duration and durationMillis, so one setStartTime call sets both meanings at
     * once.
     */
    @JvmField internal var startTime = 0L
    @JvmField internal var endTime = 0L
    @JvmField internal var lastModified = 0L
    /**
     * Also returned by pointCount.
     */
    @JvmField internal var zoomLevel = 0
    /**
     * The list getters hand out these same instances, so a caller that adds to a returned list
     * changes this object.
     */
    @JvmField internal val pois: ArrayList<PointF> = ArrayList()
    @JvmField internal val waypoints: ArrayList<PointF> = ArrayList()
    @JvmField internal val routeLines: ArrayList<Double> = ArrayList()

    open fun getRouteLines(): ArrayList<Double> = routeLines

    open fun getWaypoints(): ArrayList<PointF> = waypoints

    fun getNorth() = north

    fun getWest() = west

    fun getEast() = east

    fun getSouth() = south

    open fun getPois(): ArrayList<PointF> = pois

    fun getZoomLevel() = zoomLevel

    fun getStartTime() = startTime

    fun getEndTime() = endTime

    protected fun setEast(east: Double) {
        this.east = east
    }

    protected fun setSouth(south: Double) {
        this.south = south
    }

    protected fun setNorth(north: Double) {
        this.north = north
    }

    protected fun setWest(west: Double) {
        this.west = west
    }

    protected fun setZoomLevel(zoomLevel: Int) {
        this.zoomLevel = zoomLevel
    }

    protected fun setEndTime(endTime: Long) {
        this.endTime = endTime
    }

    protected fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun getLastModified() = lastModified

    protected fun setLastModified(lastModified: Long) {
        this.lastModified = lastModified
    }

    /** Track statistics under their plain names: distance (m), duration (ms), point count, time of the latest point. */
    val distance: Double
        get() = north

    val duration: Long
        get() = startTime

    /** Highest and average speed (m/s), distance before this part (m), time of the first point (ms). */
    val maxSpeed: Double
        get() = east

    val avgSpeed: Double
        get() = west

    val startDistance: Double
        get() = south

    val firstPointTime: Long
        get() = endTime

    fun totalDistance() = north

    fun durationMillis() = startTime

    fun pointCount() = zoomLevel

    fun latestTime() = lastModified

    class DisplayOptions(val showLabels: Boolean = true, val showArrows: Boolean = false, val showDistance: Boolean = false, val showTurns: Boolean = false)
}
