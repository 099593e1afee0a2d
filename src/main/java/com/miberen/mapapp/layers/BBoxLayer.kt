/*
 * Draws a geographic bounding box over the map in one of two modes chosen by setMode: a contour of
 * four lines joining the projected corners, with an optional centered text label, or a mask that
 * paints the area outside the box. onDraw dispatches on the current mode. Both drawing paths
 * return early while no bbox is set. Scratch points, rects and arrays are kept as fields and
 * refilled on each draw instead of being allocated per frame.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import app.util.PathGeometry
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.TextLabel2
import kotlin.math.abs
import kotlin.math.max

class BBoxLayer(
    ctx: Context,
    private var bbox: BBox84? = null,
    text: String? = null,
    color: Int = Color.parseColor("#cc0000cc")
) : MapLayer() {

    /**
     * Enum to describe how the bbox gets drawn.
     */
    enum class DrawMode {
        /**
         * Draw a contour only.
         */
        CONTOUR,

        /**
         * Draw a mask on the outside of the bbox on the map.
         */
        MASK
    }

    /**
     * Outline paint for contour mode; its stroke width comes from a dimension resource and its
     * color from the constructor argument.
     */
    private val contourPaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.strokeWidth)
        style = Paint.Style.STROKE
        this.color = color
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    /**
     * Fill for the mask rectangles; it starts white and is replaced by setFillColor, which changes
     * only mask mode.
     */
    private val maskPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        this.color = Color.WHITE
    }

    /**
     * Reused output for each corner projection; the coordinates are copied into locals right after
     * each call because the next projection overwrites them.
     */
    private val tmpPoint = FloatPoint()

    private val bounds: RectF = RectF()

    private val pointA = AGeoPoint()
    private val pointB = AGeoPoint()
    private val pointC = AGeoPoint()
    private val pointD = AGeoPoint()
    private val coords = FloatArray(2)

    /**
     * Contour is used until setMode is called.
     */
    private var mode: DrawMode = DrawMode.CONTOUR

    private val textHelper = PathGeometry()

    private val canvasMatrix = Matrix()
    private val mappedPoint = FloatArray(2)
    private val outlinePath = Path()

    private val cornerPoint1 = FloatPoint()
    private val cornerPoint2 = FloatPoint()
    private val cornerPoint3 = FloatPoint()
    private val cornerPoint4 = FloatPoint()
    private val distanceComparator = PointDistanceComparator()

    private val labelOverlay = TextLabel2(
        ctx,
        text,
        ctx.resources.getDimension(AppResources2.DimenRes.textSize),
        Color.BLACK,
        ContextCompat.getColor(ctx, AppResources2.ColorRes.labelBackground)
    )

    override fun getDescription2(ctx: Context): String {
        return ctx.getString(AppResources2.StringRes.description)
    }

    /**
     * Draws the bbox as contour or as mask, depending on the draw mode.
     */
    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        when (mode) {
            DrawMode.MASK -> drawMask(canvas, mapView)
            DrawMode.CONTOUR -> drawContour(canvas, mapView)
        }
    }

    private fun drawContour(canvas: Canvas, mapView: TiledMapView) {
        val bbox = bbox ?: return

        // Corners are projected in the order north-west, north-east, south-west, south-east, so
        // (x1,y1) belongs to the NW corner and (x4,y4) to the SE corner.
        mapView.zoomAt(bbox.getNorth(), bbox.getWest(), tmpPoint, true)
        val x1 = tmpPoint.x
        val y1 = tmpPoint.y
        mapView.zoomAt(bbox.getNorth(), bbox.getEast(), tmpPoint, true)
        val x2 = tmpPoint.x
        val y2 = tmpPoint.y
        mapView.zoomAt(bbox.getSouth(), bbox.getWest(), tmpPoint, true)
        val x3 = tmpPoint.x
        val y3 = tmpPoint.y
        mapView.zoomAt(bbox.getSouth(), bbox.getEast(), tmpPoint, true)
        val x4 = tmpPoint.x
        val y4 = tmpPoint.y

        // Edges run NW to NE, NE to SE, SE to SW and SW back to NW, which closes the outline.
        canvas.drawLine(x1, y1, x2, y2, contourPaint)
        canvas.drawLine(x2, y2, x4, y4, contourPaint)
        canvas.drawLine(x4, y4, x3, y3, contourPaint)
        canvas.drawLine(x3, y3, x1, y1, contourPaint)

        // The label is drawn only for non-blank text and is centered on the midpoint between the
        // NW and SE corners; corners (100,50) and (300,250) put it at (200,150).
        if (!labelOverlay.getText().isNullOrBlank()) {
            // This indexed assignment resolves to RectF.set(left, top, right, bottom).
            bounds[x1, y1, x4] = y4
            labelOverlay.draw(canvas, bounds.centerX(), bounds.centerY(), 0f)
        }
    }

    private fun drawMask(canvas: Canvas, mapView: TiledMapView) {
        val bbox = bbox ?: return

        // pointA and pointB receive the NW and SE corners, which are then projected to screen
        // coordinates to form the box rectangle.
        val nw = bbox.getNorthWest(pointA)
        val se = bbox.getSouthEast(pointB)
        mapView.projectPoint(nw, tmpPoint)
        bounds.left = tmpPoint.x
        bounds.top = tmpPoint.y
        mapView.projectPoint(se, tmpPoint)
        bounds.right = tmpPoint.x
        bounds.bottom = tmpPoint.y

        // The view size limits how far the mask extends; the cast assumes the map view is an
        // Android View.
        val view = mapView as View
        val cw = view.width
        val ch = view.height
        val t = bounds.top
        val b = bounds.bottom
        val l = bounds.left
        val r = bounds.right

        // Mapping the origin through the canvas matrix gives the canvas's current offset. For a
        // pure translation of (20,10), mappedPoint becomes (20,10), and subtracting it below makes
        // each mask rectangle start at the view's top-left corner on screen.
        mappedPoint[1] = 0f
        mappedPoint[0] = 0f
        canvas.getMatrix(canvasMatrix)

        // The top and bottom bands span the full view width, while the left and right strips cover
        // only the rows between t and b, so the four rectangles tile the view outside the box
        // without overlapping.
        canvasMatrix.mapPoints(mappedPoint)

        // top
        canvas.drawRect(
            -mappedPoint[0],
            -mappedPoint[1],
            cw.toFloat() - mappedPoint[0],
            t,
            maskPaint
        )

        // bottom of the box to the bottom of the view
        canvas.drawRect(
            -mappedPoint[0],
            b,
            cw.toFloat() - mappedPoint[0],
            ch.toFloat() - mappedPoint[1],
            maskPaint
        )

        // left of the box
        canvas.drawRect(-mappedPoint[0], t, l, b, maskPaint)

        // right of the box
        canvas.drawRect(r, t, cw.toFloat() - mappedPoint[0], b, maskPaint)
    }

    /**
     * The new box is used from the next draw onward.
     */
    fun setBbox(bbox: BBox84) {
        synchronized(bbox) {
            this.bbox = bbox
        }
    }

    /**
     * An empty or blank text turns off the contour label, as checked in drawContour.
     */
    fun setText(s: String?) {
        labelOverlay.setText4(s)
    }

    fun setFillColor(col: Int) {
        maskPaint.color = col
    }

    /**
     * Set the draw mode for this layer.
     */
    fun setMode(mode: DrawMode) {
        this.mode = mode
    }

    private class PointDistanceComparator : Comparator<FloatPoint> {

        private var refX: Float = 0f
        private var refY: Float = 0f

        override fun compare(lhs: FloatPoint, rhs: FloatPoint): Int {
            return compareDistance(lhs, rhs)
        }

        fun compareDistance(pA: FloatPoint, pB: FloatPoint): Int {
            val diffLHSX = abs(pA.x - refX)
            val diffLHSY = abs(pA.y - refY)
            val dLHS = diffLHSX * diffLHSX  + diffLHSY * diffLHSY
            val diffRHSX = abs(pB.x - refX)
            val diffRHSY = abs(pB.y - refY)
            val dRHS = diffRHSX * diffRHSX + diffRHSY * diffRHSY
            val maxD = max(dLHS, dRHS)

            val res = if (dLHS > dRHS) maxD else -maxD
            return res.toInt()
        }
    }
}
