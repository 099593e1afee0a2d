package util

import com.miberen.mapapp.model.AGeoPoint

/**
 * Where a walk along a recorded track stands at a moment: position, time, distance from the start (m),
 * speed (m/s), elevation (m, when [hasElevation]) and acceleration (m/s²). Filled by [WalkData.positionAt].
 */
class PointOnPathResult {
    val point = AGeoPoint()
    var time = 0L
    var distance = 0.0
    var speed = 0.0
    var elevation = 0.0
    var acceleration = 0f
    var hasElevation = false
}
