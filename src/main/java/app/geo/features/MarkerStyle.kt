package app.geo.features

/** A point feature whose marker size, icon and colour can be styled. */
interface MarkerStyle {
    enum class Size { Small, Medium, Large }

    var size: Size

    /** Index of a waypoint icon drawn on the marker, blank for none. */
    var iconId: String

    /**
     * Sets the marker colour, given as a colour int.
     */
    fun setColor3(color: Int)
}
