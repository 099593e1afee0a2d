package app.geo.features

import android.graphics.Paint

/**
 * Paints used to draw an area feature (polygon): fill, optional outline, highlighted (hit) state.
 */
interface OverlayStyle {
    fun mainPaint(): Paint
    fun outlinePaint(): Paint?
    fun hitPaint(): Paint

    /** Whether holes are cut out of the polygons drawn with this style. */
    fun cutHoles(): Boolean

    /** Factor applied to stroke widths given in dp. */
    fun strokeScale(): Float
}
