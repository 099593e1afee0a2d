package com.miberen.routing

/**
 * A single route of a [MediatorRouteResult] (parsed with GSON).
 */
class MediatorRoute {
    /** The routing service that calculated this route. */
    var provider: String? = null
    /** Length in meters. */
    var distance: Double = 0.0
    /** Duration in milliseconds. */
    var time: Long = 0L
    /** The path as encoded polyline (with altitude). */
    var pathEncoded: String? = null
    var instructions: List<MediatorRouteInstruction>? = null
    var instructionsReference: String? = null
    var ascent: Double = 0.0
    var descent: Double = 0.0
}
