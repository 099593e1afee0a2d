package com.miberen.routing

/**
 * A turn instruction of a [MediatorRoute] (parsed with GSON).
 */
class MediatorRouteInstruction {
    /** First and last index of the path points this instruction covers. */
    var interval: List<Int> = emptyList()
    /** Turn sign code, see RouteInstruction.TurnSign. */
    var type: Int = 0
    /** Duration in milliseconds. */
    var duration: Long = 0L
    var text: String? = null
    /** Length in meters. */
    var distance: Double = 0.0
    var exitNumber: Int? = null
    var turnAngleDegrees: Double? = null
}
