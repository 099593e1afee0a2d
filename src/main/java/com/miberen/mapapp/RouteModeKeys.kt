/*
 * Maps each navigation mode to a string key, with a caller-supplied fallback for modes that have
 * no key of their own.
 */
package com.miberen.mapapp

class RouteModeKeys {

    /** The modes to handle the routes. */
    enum class NavMode {
        Undefined,
        Track,
        Goto,
        P2PRouteNavigation,
        Navigation,
        LocateMe
    }

    /**
     * Undefined is the only mode with no key, so it falls through to null.
     */
    private fun keyForMode(mode: NavMode): String? {
        return when (mode) {
            NavMode.Goto -> "cb.df.goto"
            NavMode.Navigation -> "cb.df.navigation"
            NavMode.Track -> "cb.df.record"
            NavMode.LocateMe -> "cb.df.locate_me"
            NavMode.P2PRouteNavigation -> "cb.df.route"
            else -> null
        }
    }

    /**
     * For example, getModeKey(Goto, "x") gives "cb.df.goto", while getModeKey(Undefined, "x")
     * gives "x".
     */
    fun getModeKey(mode: NavMode, defKey: String): String {
        return keyForMode(mode) ?: defKey
    }

    companion object
}
