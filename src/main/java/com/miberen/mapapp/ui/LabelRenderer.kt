package com.miberen.mapapp.ui

import android.graphics.Canvas

/**
 * A label drawn onto the map canvas: a text on a background bubble, placed by its
 * alignment relative to an anchor point.
 */
interface LabelRenderer {

    /**
     * Shape of the background bubble.
     */
    enum class BubbleShape {
        Rect,
        RoundedRect,
        Circle,
        RectWithArrow,
        None
    }

    /** Distance between the anchor point and the bubble. */
    var arrowOffset: Float

    var cornerRadius: Float

    var backgroundStyle: BubbleShape

    var hAlign: HorizontalAlign

    var vAlign: VerticalAlign

    var textSize: Float

    fun getText(): String?

    /**
     * Draws the label anchored at ([x], [y]), rotated by [angle] degrees around the anchor.
     */
    fun draw(c: Canvas, x: Float, y: Float, angle: Float)
}
