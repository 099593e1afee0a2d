package com.miberen.mapapp

/**
 * A database that reports changes of its items to [RouteChangeListener]s.
 */
interface RouteListenerSource {

    fun addListener(l: RouteChangeListener) {}

    /**
     * @return `true` if the listener was registered
     */
    fun removeListener(l: RouteChangeListener): Boolean = false
}
