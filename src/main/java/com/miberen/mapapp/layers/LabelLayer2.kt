/*
 * Draws one line of text in the top right corner of the map view, right-aligned over a rounded,
 * translucent gray background. setText replaces the text, and null hides the label on the next
 * draw.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.R.dimen as DimenRes
import app.resources.AppResources
import com.miberen.mapapp.TiledMapView

/**
 * Basic label layer to draw text.
 */
abstract class LabelLayer2(ctx: Context): MapLayer() {

    /** Text to show */
    private var text: String? = null

    private val padding = ctx.resources.getDimension(DimenRes.labelPadding)
    private val appContext = ctx.applicationContext

    private val textPaint = Paint().apply {
        color = Color.parseColor("#ff333333")
        textSize = ctx.resources.getDimension(AppResources.labelTextSize)
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
    }

    private val bgPaint = Paint().apply {
        color = Color.parseColor("#88888888")
        strokeWidth = 2f
        style = Paint.Style.FILL_AND_STROKE
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        val myText = text ?: return

        val view = mapView as View
        val mw = view.width
        val mt = view.top
        val textWidth = textPaint.measureText(myText).toInt()
        // The background ends at the view's right edge. It starts textWidth + 2 * padding to the
        // left of that edge and is one text size tall, below a top margin of padding.
        val bgRect = RectF(mw - textWidth - padding * 2, mt + padding, mw.toFloat(),
            mt + padding + textPaint.textSize)
        // A negative dy grows the rectangle by 1 pixel at the top and at the bottom, so the text
        // has a little room.
        bgRect.inset(0f, -1f)

        c.drawRoundRect(bgRect, 4f, 4f, bgPaint)

        // Because of Paint.Align.RIGHT, x is the right end of the text, one padding in from the
        // edge. y is the baseline, which sits on the bottom of the background.
        c.drawText(myText, mw - padding, mt + padding + textPaint.textSize, textPaint)
    }

    /**
     * Set the text to show
     */
    fun setText(text: String?) {
        this.text = text
    }
}
