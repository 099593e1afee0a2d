package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Orientation
import kotlin.math.min
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as Dimens
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.FloatPoint
import app.route.TrackPoint
import app.util.PathGeometry

/**
 * A location layer that shows the current track as speed/bearing dependent arrows to keep track
 * where the user has exactly been.
 *
 * The color of the track will be an alpha blended version of [strokeColor].
 *
 * @param ctx The context.
 * @param strokeColor The color.
 * @param dpi The dpi.
 * @param trackIconStart The image for the track's start.
 */
class TrackDirectionOverlay(ctx: Context, strokeColor: Int, dpi: Float, trackIconStart: WaypointIconFactory.TrackIconType) : LocationLayer(ctx) {

    companion object {
        const val TRAIL_LIMIT = 8
    }

    private val track = ArrayList<TrackPoint>()
    private var lastPoint: AGeoPoint? = null
    private val currentPoint = FloatPoint()
    private val previousPoint = FloatPoint()

    private val viewBBox = BBox84()

    /**
     * Enables the fade out color alpha at the end of the trail.
     */
    private val fadeEnabled = true

    private val interpolator = DecelerateInterpolator()

    private val res = ctx.resources

    /**
     * The minimal distance in pixels between points. Points closer to each other get ignored.
     */
    private val stepPx = res.getDimensionPixelSize(DimenRes.trackArrowSpacing)

    /**
     * The squared minimal distance in pixels between points.
     */
    private val minDistSq = stepPx * stepPx

    /**
     * The four control points used to draw the spline.
     */
    private val controlPoints: Array<FloatPoint> by lazy { createControlPoints() }

    /**
     * Used to display the respective direction while drawing the spline.
     */
    private val pathPoint: PathGeometry.PathLocation by lazy { createPathPoint() }

    private val pathSpline: PathGeometry by lazy { createPathSpline() }

    /**
     * The icon drawn at the track's start.
     */
    private val iconDrawer: WaypointIconFactory.MapIcon

    /**
     * Used as the dot's radius if no direction is available.
     */
    private var dotRadius = 3f * dpi

    /**
     * The direction arrow used to indicate the user's direction of movement.
     */
    private val arrowPath: Path = Path().apply {
        // The tip sits at the origin with the body below it, so translate and rotate turn the
        // arrow around its tip.
        moveTo(0f, 0f)
        lineTo(6f * dpi, 14f * dpi)
        lineTo(0f, 11f * dpi)
        lineTo(-6f * dpi, 14f * dpi)
        close()
    }

    private val fillPaint = Paint().apply {
        color = strokeColor
        style = Paint.Style.FILL
        isAntiAlias = true
        alpha = 255
    }

    private val shadowPaint = Paint().apply {
        color = ContextCompat.getColor(ctx, ColorRes.trackArrowOutline)
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
        strokeWidth = res.getDimension(Dimens.outlineStrokeWidth)
        setShadowLayer(res.getDimension(DimenRes.shadowRadius), res.getDimension(DimenRes.shadowDx), res.getDimension(DimenRes.shadowDy), ContextCompat.getColor(ctx, ColorRes.trackArrowShadow))
    }

    private var totalLength: Double = 0.0

    init {
        val c = WaypointIconFactory(ctx)
        // Throws if getIcon returns null for the given type.
        iconDrawer = c.getIcon(trackIconStart)!!
    }

    private fun createPathSpline() = PathGeometry()

    private fun createPathPoint() = PathGeometry.PathLocation()

    /**
     * The distance squared of two points.
     */
    private fun distanceSquared(from: FloatPoint, to: FloatPoint): Double = ((to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y)).toDouble()

    /**
     * Create the four control points used for drawing the spline.
     */
    private fun createControlPoints() = Array(4) { FloatPoint() }

    /**
     * Apply a fade-out depending on [index].
     */
    private fun applyFade(paint: Paint, index: Int) {
        // Only the oldest ten of the at most 500 drawn points fade. For index 490 the ratio is 1.0
        // (alpha 255), and for 499 it is 0.1, which the decelerate curve maps to 0.19 (alpha 48).
        if (index >= 490) {
            var ratio = (500.0f - index) / 10.0f
            paint.alpha = (interpolator.getInterpolation(ratio) * 255f).toInt()
        } else {
            paint.alpha = 255
        }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        if (track.size < 1) return

        mapView.getVisibleBoundingBox(viewBBox)

        // Caps the drawn trail at 500 points, which matches the fade range in applyFade.
        val count = min(track.size, 500)
        var lastTP: AGeoPoint? = null
        for (i in 0 until count) {
            val tp = track[i]
            val p = tp.getGeoPoint()
            if (viewBBox.containsGeoPoint(p)) {
                if (lastTP != null) {
                    mapView.projectPoint(p, currentPoint)

                    // Squared distances are compared to avoid a square root. A point is drawn only
                    // when it lies more than stepPx from the last drawn point, otherwise it is
                    // skipped.
                    if (distanceSquared(previousPoint, currentPoint) > minDistSq) {
                        if (fadeEnabled) {
                            applyFade(shadowPaint, i)
                            applyFade(fillPaint, i)
                        }

                        // Below this speed a plain dot is drawn, since no direction arrow is
                        // shown.
                        if (tp.speed < 2.0f) {
                            canvas.drawCircle(currentPoint.x, currentPoint.y, dotRadius, shadowPaint)
                            canvas.drawCircle(currentPoint.x, currentPoint.y, dotRadius, fillPaint)
                        } else {
                            // Translate and rotate are undone by restore, so each arrow starts
                            // from the untransformed canvas.
                            canvas.save()
                            canvas.translate(currentPoint.x, currentPoint.y)
                            canvas.rotate(tp.bearing)
                            // The shadow is drawn first so the fill paints over it.
                            canvas.drawPath(arrowPath, shadowPaint)
                            canvas.drawPath(arrowPath, fillPaint)
                            canvas.restore()
                        }

                        previousPoint.x = currentPoint.x
                        previousPoint.y = currentPoint.y
                    }
                } else {
                    // The first visible point is only projected, not drawn. It becomes the
                    // reference for the spacing check.
                    mapView.projectPoint(p, previousPoint)
                }
                lastTP = p
            }
        }

        lastPoint?.let { lp ->
            if (viewBBox.containsGeoPoint(lp)) {
                mapView.projectPoint(lp, currentPoint)
                iconDrawer.draw(canvas, currentPoint)
            }
        }
    }

    override fun drawOverlay(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val halfWidth = w / 2f
        val halfHeight = h / 2f
        val cornerInset = min(halfWidth, halfHeight) / 8f
        val off = min(w, h) / 4f

        // The curve runs from the bottom-left to the top-right corner, inset by an eighth of the
        // shorter half-side. For 800x400 this gives (25,375), (300,100), (500,300) and (775,25).
        controlPoints[0].setXY(cornerInset, h.toFloat() - cornerInset)
        controlPoints[1].setXY(halfWidth - off, halfHeight - off)
        controlPoints[2].setXY(halfWidth + off, halfHeight + off)
        controlPoints[3].setXY(w.toFloat() - cornerInset, cornerInset)

        totalLength = pathSpline.polylineLength(controlPoints)

        var distance = 0.0f
        // do-while draws at least one arrow even when totalLength is 0.
        do {
            pathSpline.pointAtDistance(controlPoints, distance, pathPoint)
            canvas.save()
            canvas.translate(pathPoint.point.x, pathPoint.point.y)
            canvas.rotate(90f + pathPoint.bearing.toFloat())
            canvas.drawPath(arrowPath, shadowPaint)
            canvas.drawPath(arrowPath, fillPaint)
            canvas.restore()

            distance += stepPx.toFloat()
        } while (distance < totalLength)
    }

    override fun updateLocation(loc: Location, orientation: Orientation?, force: Boolean) {
        if (active && force) {
            // A missing orientation falls back to an azimuth of 0.
            val tp = TrackPoint(loc, orientation?.azimuth ?: 0f)
            // Set only once, from the first recorded fix, so the start icon stays at the beginning
            // of the track.
            if (lastPoint == null) {
                lastPoint = tp.getGeoPoint()
            }
            // Newest points go to the front, so index 0 is the latest fix and the fade in
            // applyFade hits the oldest points.
            track.add(0, tp)
        }
    }

    override fun setZoom(i: Int) {
        fillPaint.color = i
    }

    override fun setRotation(f: Float) {
        fillPaint.strokeWidth = f
    }
}
