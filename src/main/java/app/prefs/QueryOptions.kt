/*
 * Base for option objects that carry a Dimension fixed at construction, an on/off flag that starts
 * false, and a Requirement level that starts at DONTCARE.
 */
package app.prefs

abstract class QueryOptions protected constructor(type: Dimension) {

    private var enabled = false

    private val type: Dimension

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    private var priority = Requirement.DONTCARE

    enum class Dimension {
        Coordinate
    }

    /**
     * The constructor argument is stored here, so type is assigned exactly once.
     */
    init {
        this.type = type
    }

    enum class Requirement {
        MUST,
        PREFER,
        DONTCARE,
        MUSTNOT
    }
}
