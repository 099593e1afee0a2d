package com.miberen.mapapp.prefs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * The style previews' background: a grey and white checkerboard under the drawn style, so that transparent
 * colours show (used by [BaseStyleDialogPreference] for its icon).
 */
object StylePreviewView {

    private val darkPaint = Paint().apply { color = Color.LTGRAY }

    /** Fills [width] x [height] of [canvas] with white and light grey squares of side [cellSize]. */
    fun drawCheckerboard(canvas: Canvas, width: Int, height: Int, cellSize: Int) {
        canvas.drawColor(Color.WHITE)
        val cell = cellSize.coerceAtLeast(1)
        var row = 0
        var y = 0
        while (y < height) {
            var x = if (row % 2 == 0) 0 else cell
            while (x < width) {
                canvas.drawRect(x.toFloat(), y.toFloat(), (x + cell).toFloat(), (y + cell).toFloat(), darkPaint)
                x += 2 * cell
            }
            y += cell
            row++
        }
    }
}
