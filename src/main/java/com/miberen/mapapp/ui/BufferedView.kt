/*
 * Renders a view's content into an offscreen bitmap and copies that bitmap to the screen,
 * repainting the bitmap only when a redraw is requested. onDraw creates the bitmap lazily once the
 * view has a size, repaints it with bgColor and drawContent while redrawNeeded is set, then draws
 * it. Subclasses raise the flag through sthChanged. onSizeChanged swaps in a bitmap of the new
 * size, and detaching frees it.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

abstract class BufferedView(context: Context, attrs: AttributeSet?)
    : View(context, attrs) {

    /**
     * Bitmap and canvas are set and cleared together, so bufferCanvas is non-null exactly when
     * buffer is.
     */
    private var buffer: Bitmap? = null
    private var bufferCanvas: Canvas? = null

    private val buffered = true

    /**
     * The whole content has to be redrawn?
     */
    private var redrawNeeded = true

    protected open val bgColor = Color.WHITE

    /**
     * Implements this object's drawing behaviour to the specified canvas.
     *
     * @param canvas The canvas on which the object will be drawn.
     */
    protected abstract fun drawContent(canvas: Canvas)

    /**
     * Setting true makes the next onDraw repaint the whole buffer; onDraw clears it afterward.
     */
    protected var sthChanged: Boolean
        get() = redrawNeeded
        set(b) {
            redrawNeeded = b
        }

    private fun recycleBuffer() {
        buffer?.let {
            it.recycle()
        }
        // Both references are dropped so the next onDraw builds new ones instead of using a
        // recycled bitmap.
        buffer = null
        bufferCanvas = null
    }

    override fun onDetachedFromWindow() {
        recycleBuffer()

        super.onDetachedFromWindow()
    }

    /**
     *
     * @param canvas The canvas on which the view will be drawn.
     */
    override fun onDraw(canvas: Canvas) {
        if (buffered) {
            // The buffer is missing on the first draw or after a detach; a new one is always fully
            // repainted.
            if (buffer == null && width > 0 && height > 0) {
                val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                buffer = b
                bufferCanvas = Canvas(b)
                redrawNeeded = true
            }
            bufferCanvas?.let { c ->
                if (redrawNeeded) {
                    c.drawColor(bgColor)
                    drawContent(c)
                    redrawNeeded = false
                }
            }
            buffer?.let {
                canvas.drawBitmap(it, 0f, 0f, null)
            }
        } else {
            drawContent(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height keeps the existing buffer.
        if (w == 0 || h == 0) return

        if (buffered) {
            buffer?.recycle()
            buffer = null
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // The new bitmap starts filled with bgColor; redrawNeeded is not changed here.
            b.eraseColor(bgColor)
            buffer = b
            bufferCanvas = Canvas(b)
        }
    }
}
