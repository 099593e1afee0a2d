package app.geo.features

/** A line feature whose stroke can be styled. */
interface Paintable {
    /** Stroke alpha, 0..1. */
    var alpha2: Float

    /**
     * Sets the stroke colour, given as a colour int.
     */
    fun setColor2(color: Int)

    /** Stroke width in dp. */
    fun setStrokeWidth(width: Float)

    /**
     * The stroke width in dp.
     */
    fun getStrokeWidth(): Float
}
