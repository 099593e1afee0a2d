/*
 * Process-wide holder of route state. It keeps two lists of IDs, a selection listener, the current
 * navigable route, and separate pinned and unpinned sets for waypoints and for shapes. The update
 * methods keep each item they are given in at most one set of its pair.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import navigation.NavigableRoute
import app.route.RouteResult
import app.util.AppLog

object RouteCache {
    var primaryList: ArrayList<Long>? = null

    var secondaryList: ArrayList<Long>? = null

    var selectionListener: RouteResult? = null

    var currentPoint: NavigableRoute? = null

    var lastPinnedTime = -1L
    var lastUnpinnedTime = -1L

    /** Pinned waypoints. */
    val pinnedWayPoints = HashSet<WayPoint>()

    /** Unpinned waypoints. */
    val unpinnedWayPoints = HashSet<WayPoint>()

    /**
     * List of pinned shapes.
     *
     */
    val pinnedShapes = HashSet<TimedLocationItem>()

    /**
     * List of unpinned shapes.
     */
    val unpinnedShapes = HashSet<TimedLocationItem>()

    var index = 0

    /**
     * A read-only shape counts as pinned. The shape is added to one set and removed from the
     * other, so repeated calls with the same state change nothing. The log lines report the
     * waypoint set sizes, not the shape set sizes.
     */
    fun updateShapePinState(shape: TimedLocationItem) {
        if (shape.isReadOnly()) {
            pinnedShapes += shape
            unpinnedShapes -= shape
        } else {
            unpinnedShapes += shape
            pinnedShapes -= shape
        }
        AppLog.log("new pinned   waypoints: ${pinnedWayPoints.size}")
        AppLog.log("new unpinned waypoints: ${unpinnedWayPoints.size}")
    }

    /**
     * Same move as for shapes: read-only waypoints go to the pinned set. Because HashSet ignores
     * duplicates, calling this twice keeps exactly one entry.
     */
    fun updateWayPointPinState(wp: WayPoint) {
        if (wp.isReadOnly()) {
            pinnedWayPoints += wp
            unpinnedWayPoints -= wp
        } else {
            unpinnedWayPoints += wp
            pinnedWayPoints -= wp
        }
        AppLog.log("new pinned   waypoints: ${pinnedWayPoints.size}")
        AppLog.log("new unpinned waypoints: ${unpinnedWayPoints.size}")
    }
}
