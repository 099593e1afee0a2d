package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.FloatPoint
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

/**
 * Bitmap layer to show a bitmap in a box with a label and optional subtitle.
 */
class BitmapLayer(ctx: Context, box: BBox84? = null, bitmap: Bitmap? = null) : MapLayer() {

    /** Bounds of the bitmap area in geographic coordinates (WGS84). */
    private var bounds: BBox84? = null

    /** Rotation in degrees. */
    private var rotation: Float = 0f

    /** The bitmap image to draw on the map. */
    private var bitmap: Bitmap? = null

    /** Optional label drawn at the top right of the view. */
    private var label: String? = null

    /** Optional label below the main label. */
    private var subtitle: String? = null

    /** Paint to draw the main label. */
    private var labelPaint: TextPaint? = null

    /** Paint to draw the subtitle. */
    private var subtitlePaint: TextPaint? = null

    /** Static layout to formate the subtitle text. */
    private var subtitleLayout: StaticLayout? = null

    /** Paint for the bitmap. */
    private val paint: Paint = Paint().apply {
        // Alpha 204 of 255 draws the bitmap at about 80% opacity.
        alpha = 204
        style = Paint.Style.STROKE
    }

    /** Top left corner of the bounds - to speed up drawing. */
    private var topLeft: AGeoPoint = AGeoPoint()
    /** Bottom right corner of the bounds - to speed up drawing. */
    private var bottomRight: AGeoPoint = AGeoPoint()

    /** Tmp var to speed up drawing. */
    private val tmpPoint = FloatPoint()

    /** the destination area of the bitmap - to speed up drawing. */
    private val dest: RectF = RectF()

    /**
     * Should only be shown up to a specific zoom level.
     * Set to -1 to always show.
     */
    private var maxZoom: Int = -1

    /** Horizontal padding of the labels */
    private val padding: Float = ctx.resources.getDimension(DimenRes.labelMarginHorizontal)

    /** Vertical padding of the labels */
    private val textPadding: Float = ctx.resources.getDimension(DimenRes.labelMarginTop)

    /**
     * Both a box and a bitmap are needed; with either one missing the layer starts empty and draws
     * nothing until setBitmap is called.
     */
    init {
        // if valid pass to start
        if (box != null && bitmap != null) {
            setBitmap(bitmap, box)
        }
    }

    override fun onAttach() {
        // Recycles the held bitmap and drops it, so setBitmap can free the previous image before
        // the new one is stored.
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
            bitmap = null
        }
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // A maxZoom of -1 draws at every zoom level; otherwise the layer is hidden once the zoom
        // level is above maxZoom.
        if (maxZoom == -1 || mapView.zoomLevel <= maxZoom) {

            if (bitmap == null || bitmap!!.isRecycled) {
                return
            }

            if (label != null) {
                val view = mapView as View
                val w = view.width
                val x = w - padding
                // The label baseline sits one text size below the top padding.
                val y = textPadding + labelPaint!!.textSize

                c.drawText(label!!, x, y, labelPaint!!)

                if (subtitle != null) {
                    // The layout is built once, using the view width at the first draw, and is
                    // reused after that.
                    if (subtitleLayout == null) {
                        subtitleLayout = StaticLayout(
                            subtitle,
                            subtitlePaint,
                            view.width,
                            Layout.Alignment.ALIGN_OPPOSITE,
                            1.0f, 0.0f, true
                        )
                    }

                    c.save()
                    // The subtitle is placed one label text size below the label baseline.
                    c.translate(view.width.toFloat() - subtitleLayout!!.width.toFloat() - padding,
                        y + labelPaint!!.textSize)
                    subtitleLayout!!.draw(c)
                    c.restore()
                }
            }

            // The projected corners give the screen rectangle, and the whole bitmap is scaled to
            // fill it.
            mapView.projectPoint(topLeft, tmpPoint)
            dest.left = tmpPoint.x
            dest.top = tmpPoint.y

            mapView.projectPoint(bottomRight, tmpPoint)
            dest.right = tmpPoint.x
            dest.bottom = tmpPoint.y

            if (rotation == 0f) {
                c.drawBitmap(bitmap!!, null, dest, paint)
            } else {
                c.save()
                // Rotates around the centre of the projected rectangle, so the box turns in place.
                c.rotate(rotation, dest.centerX().toFloat(), dest.centerY().toFloat())
                c.drawBitmap(bitmap!!, null, dest, paint)
                c.restore()
            }
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val bboxKey = makeKey(key, "bbox")
        // The bbox key decides whether anything was saved; the image is restored only if both
        // parts come back.
        if (savedInstanceState.containsKey(bboxKey)) {
            val box: BBox84? = savedInstanceState.getParcelable(bboxKey)
            val bitmap: Bitmap? = savedInstanceState.getParcelable(makeKey(key, "bmp"))
            if (box != null && bitmap != null) {
                setBitmap(bitmap, box)
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        // Nothing is saved without bounds or with a recycled bitmap, so restoreState finds no bbox
        // key.
        val b = bounds ?: return

        if (bitmap != null && !bitmap!!.isRecycled) {
            outState.putParcelable(makeKey(key, "bbox"), BBox84(b))
            outState.putParcelable(makeKey(key, "bmp"), bitmap)
        }
    }

    /**
     * Set the new bitmap and its bounds.
     * A copy is *not* made.
     */
    @Synchronized
    fun setBitmap(bmp: Bitmap, bounds: BBox84) {
        // Frees the current bitmap before the new one takes its place.
        onAttach()

        this.bounds = bounds
        this.bitmap = bmp

        // The corners are cached here so onDraw only has to project them.
        topLeft = bounds.getNorthWest(topLeft)
        bottomRight = bounds.getSouthEast(bottomRight)
    }
}
