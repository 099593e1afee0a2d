/*
 * Adds a radius to DrawConfig's three paints, for styles that draw features as circles.
 */
package app.geo.features

import android.content.Context
import android.graphics.Paint

abstract class CircleStyle(
    ctx: Context,
    paintContour: Paint,
    paintContourHighlighted: Paint,
    paintFill: Paint,
    val radius: Float
) : DrawConfig(ctx, paintContour, paintContourHighlighted, paintFill)
