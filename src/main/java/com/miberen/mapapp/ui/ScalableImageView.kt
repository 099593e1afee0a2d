/*
 * Shows a drawable through an image matrix that touch gestures change. Whenever the frame or the
 * drawable changes, fitImage resets the matrix so the image is centred and fitted into the view,
 * and sets the zoom back to 1. Pinches and double taps then add scales around the gesture point,
 * and drags add translations only while the image is zoomed in. The zoom stays between 1 and 8
 * times the fitted size, and each change is reported to the listener as a ratio.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view the user can zoom with two fingers (or a double tap) and move with one; the image starts fitted
 * into the view. The full-screen photo viewers use it.
 */
class ScalableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs) {

    /** Told of each change of the zoom factor (the factor of the change). */
    interface OnScaleChangeListener {
        fun onScaleChanged(deltaScale: Float)
    }

    /**
     * Every gesture changes this one matrix, and it is assigned to imageMatrix after each change
     * so that the view shows the result.
     */
    private val imageMatrix2 = Matrix()
    /**
     * Zoom relative to the fitted image: 1 means fitted, and scaleBy keeps it within 1..8.
     */
    private var userScale = 1f
    private var listener: OnScaleChangeListener? = null

    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At fitted size the image is not dragged, and returning false leaves the scroll
            // unhandled.
            if (userScale <= 1f) return false
            imageMatrix2.postTranslate(-dx, -dy)
            imageMatrix = imageMatrix2
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When zoomed in, the factor 1/userScale brings the zoom back to 1 (at zoom 3 the
            // factor is 1/3). At zoom 1, it zooms to 2 around the tap.
            if (userScale > 1f) scaleBy(1f / userScale, e.x, e.y) else scaleBy(2f, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setOnScaleChangeListener(l: OnScaleChangeListener?) {
        listener = l
    }

    /** Shows the image file at [url] (a file path or a `file:` URL). */
    fun setImageURL(url: String) {
        setImageBitmap(BitmapFactory.decodeFile(url.removePrefix("file://")))
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        fitImage()
        return changed
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    private fun fitImage() {
        val d = drawable ?: return
        // Before layout, or with a drawable that has no intrinsic size, there is nothing to fit
        // to, so the matrix and zoom stay as they were.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        imageMatrix2.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
        )
        userScale = 1f
        imageMatrix = imageMatrix2
    }

    private fun scaleBy(factor: Float, px: Float, py: Float) {
        // Example: at zoom 6 a pinch factor of 2 gives 12, which is clamped to 8, so delta is 8/6
        // ≈ 1.33 and the listener gets that value, not 2.
        val newScale = (userScale * factor).coerceIn(1f, 8f)
        val delta = newScale / userScale
        // At a limit the clamp leaves the zoom unchanged, so nothing is posted or reported.
        if (delta == 1f) return
        userScale = newScale
        imageMatrix2.postScale(delta, delta, px, py)
        imageMatrix = imageMatrix2
        listener?.onScaleChanged(delta)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }
}
