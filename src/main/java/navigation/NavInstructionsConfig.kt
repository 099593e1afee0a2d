package navigation

/**
 * When the navigator shows the next instruction and when it speaks it: within [displayDistance] and
 * [spokenDistance] metres of the instruction's point.
 */
class NavInstructionsConfig(val displayDistance: Double = 1000.0, val spokenDistance: Double = 200.0)
