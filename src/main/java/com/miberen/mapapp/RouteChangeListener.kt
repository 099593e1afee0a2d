package com.miberen.mapapp

/**
 * Gets told when items of one of the app's databases (waypoints, routes, tracks, bulk downloads)
 * have been changed or deleted.
 */
interface RouteChangeListener {

    /**
     * The kind of items that changed.
     */
    enum class RouteType {
        WAYPOINT,
        ROUTE,
        TRACK,
        BLK_DOWNLOAD
    }

    /**
     * Items with the [ids] of [type] have been added or updated.
     */
    fun onRouteChanged(type: RouteType, ids: LongArray)

    /**
     * Items with the [ids] of [type] have been deleted.
     */
    fun onRoutesDeleted(type: RouteType, ids: LongArray)

    /**
     * Items with the [ids] of [type] should be shown (selected) by the listener.
     */
    fun onRouteRequested(type: RouteType, ids: LongArray) {}
}
