package com.miberen.mapapp.model

/**
 * Bounding values, times and item lists of an item.
 *
 */
abstract class BoundedItemBase {
    private var north = 0.0
    private var south = 0.0
    private var east = 0.0
    private var west = 0.0
    private var startTime = 0L
    private var endTime = 0L
    private var lastModified = 0L
    private var zoomLevel = 0
    private val pois: ArrayList<PointOfInterest> = ArrayList()
    private val waypoints: ArrayList<WayPoint> = ArrayList()
    private val routeLines: ArrayList<Track> = ArrayList()

    open fun getRouteLines(): ArrayList<Track> = routeLines

    open fun getWaypoints(): ArrayList<WayPoint> = waypoints

    fun getNorth() = north

    fun getWest() = west

    fun getEast() = east

    fun getSouth() = south

    open fun getPois(): ArrayList<PointOfInterest> = pois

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

    class DisplayOptions(val showLabels: Boolean = true, val showArrows: Boolean = false, val showDistance: Boolean = false, val showTurns: Boolean = false)
}
