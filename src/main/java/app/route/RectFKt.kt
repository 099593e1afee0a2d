/*
 * Adds an infix check for whether a RectF contains a FloatPoint.
 */
package app.route

import android.graphics.RectF

infix fun RectF.containsPoint(p: FloatPoint): Boolean {
    return contains(p.x, p.y)
}
