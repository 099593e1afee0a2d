package com.miberen.mapapp

/**
 * What a list screen leaves for the map screen it returns to (the route list's "continue tracking" leaves the
 * started route's result here before it opens the map).
 */
object PendingActions {

    @Volatile
    private var pending: Any? = null

    fun setPending(payload: Any?) {
        pending = payload
    }

    /** The pending payload, which is cleared. */
    fun takePending(): Any? = pending.also { pending = null }
}
