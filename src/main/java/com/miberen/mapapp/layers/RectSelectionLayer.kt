/*
 * Draws a rectangular selection over the map view and lets the user resize or move it by touch,
 * reporting it as screen coordinates or as a geographic box. The rectangle lives in four
 * screen-space fields that onDraw paints and onTouch edits; they are seeded on the first onDraw,
 * which also stores the view size and the map view that getBoundingBox needs. onTouch turns each
 * ACTION_DOWN into a dragMode bit set, applies ACTION_MOVE deltas according to it, and clears it
 * on ACTION_UP or ACTION_CANCEL.
 */
package com.miberen.mapapp.layers

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

class RectSelectionLayer(handleSize: Int, fillColor: Int, strokeColor: Int, strokeSize: Float) : MapLayer() {

    private val fillPaint = Paint().apply {
        color = fillColor
        style = Paint.Style.FILL
    }
    private val strokePaint = Paint().apply {
        color = strokeColor
        style = Paint.Style.STROKE
        strokeWidth = strokeSize
        isAntiAlias = true
    }
    /**
     * Scratch rectangle reused for every hit test in onTouch instead of allocating one per test.
     */
    private val touchRect = RectF()
    private val touchRadius: Float
    private val handleRadius: Float
    private val minSize: Float

    private var mapView: TiledMapView? = null
    private var viewWidth = 0f
    private var viewHeight = 0f

    /**
     * Selection edges in view pixels, seeded by initBounds or set by setEdges.
     */
    private var left = 0f
    private var right = 0f
    private var top = 0f
    private var bottom = 0f

    /**
     * Set once by initBounds; after that, setBounds no longer changes the drawn rectangle.
     */
    private var boundsSet = false

    /**
     * Position of the previous event in a drag, so each ACTION_MOVE applies only the delta since
     * the last event, not since ACTION_DOWN.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Bit set of what the gesture moves: bit 0 the whole rectangle, bit 1 left, bit 2 top, bit 3
     * right, bit 4 bottom; 0 means no drag. A corner sets two bits, so the top left handle gives 2
     * or 4 = 6.
     */
    private var dragMode = 0
    /**
     * Optional start rectangle, read only by initBounds.
     */
    private var bounds: RectF? = null

    /**
     * With handleSize 40, touchRadius is 20, handles are drawn with radius 10, and the rectangle
     * cannot shrink to 80 pixels or less on either axis.
     */
    init {
        touchRadius = handleSize / 2f
        handleRadius = touchRadius / 2f
        minSize = handleSize * 2f

        zIndex = 800
    }

    /**
     * Stores the map view and its size, then seeds the edges from bounds or centers a rectangle of
     * half the view's width and height: an 800 by 600 view gives left 200, right 600, top 150,
     * bottom 450.
     */
    private fun initBounds(mapView: TiledMapView) {
        this.mapView = mapView
        val view = mapView as View
        viewWidth = view.width.toFloat()
        viewHeight = view.height.toFloat()
        val bounds = this.bounds
        if (bounds == null) {
            val marginX = viewWidth / 4f
            val marginY = viewHeight / 4f
            left = marginX
            right = viewWidth - marginX
            top = marginY
            bottom = viewHeight - marginY
        } else {
            left = bounds.left
            top = bounds.top
            right = bounds.right
            bottom = bounds.bottom
        }
        boundsSet = true
    }

    private fun setLastTouch(x: Float, y: Float) {
        lastX = x
        lastY = y
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // Seeding runs on the first draw only, so later draws keep dragged edges. The fill strips
        // that follow shade everything outside the selection without overlap: top and bottom span
        // the full width, left and right only the height between top and bottom.
        if (!boundsSet) initBounds(mapView)

        // top
        canvas.drawRect(0f, 0f, viewWidth, top, fillPaint)
        // bottom
        canvas.drawRect(0f, bottom, viewWidth, viewHeight, fillPaint)
        // left
        canvas.drawRect(0f, top, left, bottom, fillPaint)
        // right
        canvas.drawRect(right, top, viewWidth, bottom, fillPaint)

        // The handles below leave this paint in FILL, so STROKE must be restored before outlining
        // on every later frame.
        strokePaint.style = Paint.Style.STROKE
        canvas.drawRect(left, top, right, bottom, strokePaint)
        // Handles are filled discs in the stroke color, at the four edge midpoints and the four
        // corners.
        strokePaint.style = Paint.Style.FILL

        val centerX = left + (right - left) * 0.5f
        val centerY = top + (bottom - top) * 0.5f

        canvas.drawCircle(left, centerY, handleRadius, strokePaint)
        canvas.drawCircle(right, centerY, handleRadius, strokePaint)
        canvas.drawCircle(centerX, top, handleRadius, strokePaint)
        canvas.drawCircle(centerX, bottom, handleRadius, strokePaint)

        canvas.drawCircle(left, top, handleRadius, strokePaint)
        canvas.drawCircle(right, top, handleRadius, strokePaint)
        canvas.drawCircle(left, bottom, handleRadius, strokePaint)
        canvas.drawCircle(right, bottom, handleRadius, strokePaint)
    }

    /**
     * Returns null until the first onDraw has stored the map view; otherwise converts the top left
     * and bottom right screen corners to geographic points.
     */
    fun getBoundingBox(): BBox84? {
        val mv = mapView ?: return null
        val p1 = AGeoPoint()
        mv.screenToGeo(left, top, p1)
        val p2 = AGeoPoint()
        mv.screenToGeo(right, bottom, p2)
        return BBox84(p1, p2)
    }

    /**
     * Returns a new RectF, so changing it does not move the selection.
     */
    fun getRect(): RectF {
        return RectF(left, top, right, bottom)
    }

    /**
     * Returns false for touches that start outside the rectangle and all handle zones, and for
     * later events of such gestures.
     */
    fun onTouch(event: MotionEvent, mapView: TiledMapView): Boolean {
        val ex = event.x
        val ey = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // top left handle
                touchRect.set(left, top, left, top)
                // Negative insets grow the point into a square of side 2 * touchRadius around the
                // corner; corners are tested first, so they win where zones overlap.
                touchRect.inset(-touchRadius, -touchRadius)
                if (touchRect.contains(ex, ey)) dragMode = (1 shl 1) or (1 shl 2)
                else {
                    // bottom left handle
                    touchRect.set(left, bottom, left, bottom)
                    touchRect.inset(-touchRadius, -touchRadius)
                    if (touchRect.contains(ex, ey)) dragMode = (1 shl 1) or (1 shl 4)
                    else {
                        // bottom right handle
                        touchRect.set(right, bottom, right, bottom)
                        touchRect.inset(-touchRadius, -touchRadius)
                        if (touchRect.contains(ex, ey)) dragMode = (1 shl 3) or (1 shl 4)
                        else {
                            // top right handle
                            touchRect.set(right, top, right, top)
                            touchRect.inset(-touchRadius, -touchRadius)
                            if (touchRect.contains(ex, ey)) dragMode = (1 shl 2) or (1 shl 3)
                        }
                    }
                }
                // Edges are tried only if no corner matched. The positive vertical inset shortens
                // the strip by touchRadius at each end: with top 100, bottom 400 and touchRadius
                // 20 the strip spans y 120 to 380.
                if (dragMode == 0) {
                    // left or right edge
                    touchRect.set(left, top, left, bottom)
                    touchRect.inset(-touchRadius, touchRadius)
                    if (touchRect.contains(ex, ey)) dragMode = (1 shl 1)
                    else {
                        touchRect.set(right, top, right, bottom)
                        touchRect.inset(-touchRadius, touchRadius)
                        if (touchRect.contains(ex, ey)) dragMode = (1 shl 3)
                    }
                }
                if (dragMode == 0) {
                    // top or bottom edge
                    touchRect.set(left, top, right, top)
                    // The positive horizontal inset keeps the corner zones out of the top and
                    // bottom strips in the same way.
                    touchRect.inset(touchRadius, -touchRadius)
                    if (touchRect.contains(ex, ey)) dragMode = (1 shl 2)
                    else {
                        touchRect.set(left, bottom, right, bottom)
                        touchRect.inset(touchRadius, -touchRadius)
                        if (touchRect.contains(ex, ey)) dragMode = (1 shl 4)
                    }
                }
                // A touch inside the rectangle but away from every handle zone moves the whole
                // selection.
                if (dragMode == 0) {
                    // inside bounds
                    touchRect.set(left, top, right, bottom)
                    if (touchRect.contains(ex, ey)) dragMode = (1 shl 0)
                }
                // Recording the position here makes the first ACTION_MOVE measure from the
                // touch-down point.
                if (dragMode > 0) {
                    setLastTouch(ex, ey)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragMode > 0) {
                    dragMode = 0
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragMode > 0) {
                    val dx = ex - lastX
                    val dy = ey - lastY

                    var invalidate = false
                    // The whole rectangle moves only if all four edges stay inside the view; a
                    // step that would cross any border is dropped entirely.
                    if (dragMode == (1 shl 0)) {
                        if (this.bottom + dy <= viewHeight && this.top + dy >= 0f
                                && this.left + dx >= 0f && this.right + dx <= viewWidth) {
                            this.bottom += dy
                            this.top += dy
                            this.left += dx
                            this.right += dx
                            invalidate = true
                        }
                    } else {
                        // Horizontal and vertical bits are handled separately, so a corner drag
                        // can change one axis while the other is blocked.
                        if ((dragMode and (1 shl 1)) > 0) {
                            // With right 300 and minSize 80, left must stay at or above 0 and
                            // below 220.
                            if (this.left + dx >= 0f && this.left + dx < this.right - minSize) {
                                this.left += dx
                                invalidate = true
                            }
                        } else if ((dragMode and (1 shl 3)) > 0) {
                            if (this.right + dx <= viewWidth && this.right + dx > this.left + minSize) {
                                this.right += dx
                                invalidate = true
                            }
                        }

                        if ((dragMode and (1 shl 2)) > 0) {
                            // Top must stay at or above 0 and more than minSize above bottom,
                            // mirroring the left check.
                            if (this.top + dy >= 0f && this.top + dy < this.bottom - minSize) {
                                this.top += dy
                                invalidate = true
                            }
                        } else if ((dragMode and (1 shl 4)) > 0) {
                            if (this.bottom + dy <= viewHeight && this.bottom + dy > this.top + minSize) {
                                this.bottom += dy
                                invalidate = true
                            }
                        }
                    }
                    // Updated even when the step was rejected, so a blocked drag does not build up
                    // a pending offset.
                    setLastTouch(ex, ey)
                    if (invalidate) {
                        // Redraws only when an edge actually changed.
                        mapView.invalidate()
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * bottom and right are distances from the bottom and right view borders: with viewHeight 600,
     * bottom 100 gives an edge at 500. Before the first onDraw the view size is still 0, and
     * initBounds then overwrites all four edges.
     */
    fun setEdges(top: Float, bottom: Float, left: Float, right: Float) {
        this.top = top
        this.bottom = viewHeight - bottom
        this.left = left
        this.right = viewWidth - right
    }

    /**
     * Takes effect only if called before the first onDraw, since initBounds reads it once.
     */
    fun setBounds(bounds: RectF) {
        this.bounds = bounds
    }

    companion object
}
