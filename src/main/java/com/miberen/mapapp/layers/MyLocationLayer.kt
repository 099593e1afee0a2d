/*
 * Draws the current-location marker on a TiledMapView. Each draw projects the location to the
 * screen and draws a ring. It then adds an accuracy circle or a tolerance label. Last comes either
 * a heading arrow (GPS delta), a gradient sector with a heading drawable (magnetic sensor), or a
 * plain dot. setOrientation copies heading data into a private Orientation and sets hasHeading,
 * which onDraw reads. onDraw also stores the map view that handleTouch later hit-tests against.
 * The Bundle methods persist the location, the heading flag and the orientation.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import app.util.ColorUtils2
import app.util.LocationUpdater
import app.util.Measure
import app.util.PathGeometry
import app.util.UnitFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign

/**
 * Shows the last-known location and optional orientation-data on the [com.miberen.mapapp.TiledMapView].
 */
class MyLocationLayer(ctx: Context) : MapLayer() {

    companion object {

        private val ACCURACY_COLOR = Color.parseColor("#aa0184fe")
        private val CIRCLE_COLOR = Color.parseColor("#cc33ee33")
    }

    /**
     * The currently used location.
     */
    var location: Location? = null

    /**
     * True only after setOrientation received a non-null orientation whose accuracy is not
     * SENSOR_STATUS_UNRELIABLE. It chooses between the arrow or sector and the plain dot.
     */
    private var hasHeading = false

    /**
     * A private copy filled through copyFrom, so later changes to the caller's object do not alter
     * what is drawn.
     */
    private val orientation: Orientation

    /**
     * Reused on every draw to receive the projected location without allocating.
     */
    private val screenPoint: FloatPoint

    private val appContext: Context

    private var outerRadius = 0f

    private var dotRadius = 0f

    private val arrowPaint: Paint

    private val strokePaint: Paint

    private val dotFillPaint: Paint

    private val dotStrokePaint: Paint

    private val accuracyPaint: Paint

    private val accentColor: Int

    /**
     * centerX and centerY hold half the map view's size. They are captured on the first draw while
     * centerX is 0 and cap the accuracy circle's radius. They are not recomputed once centerX is
     * non-zero.
     */
    private var centerX = 0f

    private var centerY = 0f

    private var circleColor = CIRCLE_COLOR

    private val pointCalculator = PathGeometry()

    private val formatter = Measure()

    /**
     * Derived in rebuildGeometry as 15 × stroke size + 1. For example, a stroke of 2 gives 31 px.
     */
    var markerRadius = 0f
        private set

    /**
     * Assigned by rebuildGeometry, which the constructor calls, so it is set before any draw.
     */
    private lateinit var arrowPath: Path

    private val headingDrawable: Drawable?
    private val directionPaint: Paint
    private val arcRect: RectF
    /**
     * Radius of the magnetic-heading sector and of its radial gradient.
     */
    private var gradientRadius: Float
    private val maxAccuracyRadius: Float

    /**
     * The view from the most recent onDraw. handleTouch returns false until one draw has happened.
     */
    private var lastMapView: TiledMapView? = null

    private val accuracyLabel: TextLabel

    private val tmpPoint = FloatPoint()

    /**
     * Hit box reused by handleTouch: a square reaching touchSlop on each side of the projected
     * location.
     */
    private val touchRect = RectF()
    private val touchSlop: Float
    private var selected = false

    init {
        zIndex = 1000

        arrowPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.std_stroke_width)
            color = Color.parseColor("#ddee5555")
        }

        strokePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.std_stroke_width)
            style = Paint.Style.STROKE
        }

        dotFillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#ccf75b03")
        }

        dotStrokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = Color.parseColor("#ccffffff")
            strokeWidth = ctx.resources.getDimension(R.dimen.std_stroke_width)
        }

        accuracyPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.std_stroke_width)
            color = Color.parseColor("#333333dd")
        }

        accentColor = Color.parseColor("#1784f8")
        directionPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = accentColor
        }

        orientation = Orientation()
        screenPoint = FloatPoint()
        appContext = ctx.applicationContext
        headingDrawable = ContextCompat.getDrawable(ctx, R.drawable.my_location_heading)

        arcRect = RectF()
        gradientRadius = ctx.resources.getDimension(R.dimen.compass_width)

        // This call comes after appContext, headingDrawable, directionPaint and gradientRadius are
        // assigned, because rebuildGeometry reads all of them.
        rebuildGeometry(ctx.resources.getDimension(R.dimen.std_stroke_width))

        val res = ctx.resources
        maxAccuracyRadius = res.getDimension(R.dimen.accuracy_circle_max_radius)

        accuracyLabel = TextLabel(
                ctx, "", res.getDimension(R.dimen.std_text_size_small),
                Color.WHITE, Color.parseColor("#99cc3333"),
                HorizontalAlign.CENTER,
                VerticalAlign.BOTTOM,
                res.getDimension(R.dimen.label_padding))

        touchSlop = ctx.resources.getDimension(R.dimen.touch_slop)
    }

    /**
     * Draws at the origin, so the caller must already have translated the canvas to the location.
     */
    private fun drawDot(canvas: Canvas) {
        canvas.drawCircle(0f, 0f, dotRadius, dotFillPaint)
        canvas.drawCircle(0f, 0f, dotRadius, dotStrokePaint)
    }

    /**
     * The arrow is a four-point polygon. Its tip is at angle 0, its rear corners at ±135 and a
     * notch at 180, at a third of the way in. With a stroke of 2, innerRadius is 30 and the notch
     * is about 8.6 px from the center.
     */
    private fun rebuildGeometry(strokeSize: Float) {
        markerRadius = 15f * strokeSize + 1f
        val innerRadius = markerRadius - 1f
        val point = PointF()
        arrowPath = Path().apply {
            pointCalculator.polarToPoint(0f, innerRadius, point)
            moveTo(point.x, point.y)
            pointCalculator.polarToPoint(-135f, innerRadius, point)
            lineTo(point.x, point.y)
            pointCalculator.polarToPoint(180f, innerRadius / 3.5f, point)
            lineTo(point.x, point.y)
            pointCalculator.polarToPoint(135f, innerRadius, point)
            lineTo(point.x, point.y)
            close()
        }

        with(appContext.resources) {
            dotRadius = getDimension(R.dimen.my_location_dot_width)
            // The dot is capped at half the marker radius so it stays inside the ring.
            dotRadius = kotlin.math.min(dotRadius, markerRadius / 2f)
            outerRadius = dotRadius

            val headingDimension = getDimensionPixelSize(R.dimen.my_location_heading_drawable_dim)
            headingDrawable?.setBounds(0, 0, headingDimension, headingDimension)

            val transparentAccent = Color.parseColor("#33ffffff")

            // The gradient is centered at the origin because the sector is drawn after translating
            // to the location. It fades from the accent color at the center to the translucent
            // color at gradientRadius.
            val gradient = RadialGradient(0f, 0f, gradientRadius, accentColor, transparentAccent, Shader.TileMode.CLAMP)
            directionPaint.shader = gradient
        }
    }

    /**
     * Draws the arrow centered on an arbitrary canvas, turned by a half turn. When scaling, f =
     * min(halfWidth, halfHeight) / markerRadius × scaleFactor. For a 200×100 canvas, a marker
     * radius of 31 and a factor of 0.8, f ≈ 1.29, so the ring spans 80% of the half-height.
     */
    private fun drawArrow(c: Canvas, scale: Boolean = false, scaleFactor: Float = 1f) {
        val x = c.width / 2f
        val y = c.height / 2f

        c.save()
        c.translate(x, y)
        if (scale) {
            val minimum = kotlin.math.min(x, y)
            val f = minimum / markerRadius * scaleFactor
            c.scale(f, f)
        }
        c.rotate(180f)

        strokePaint.color = circleColor
        c.drawCircle(0f, 0f, markerRadius, strokePaint)
        c.drawPath(arrowPath, arrowPaint)
        c.drawPath(arrowPath, strokePaint)

        c.restore()
    }

    fun setOrientation(newOrientation: Orientation?) {
        // A null or unreliable orientation clears hasHeading but leaves the previously copied
        // values in place.
        if (newOrientation != null && newOrientation.getAccuracy() != SensorManager.SENSOR_STATUS_UNRELIABLE) {
            orientation.copyFrom(newOrientation)
            hasHeading = true
        } else {
            hasHeading = false
        }
    }

    /**
     * Set the size of the current-location marker symbol.
     *
     * @param scaledDensity Base size the marker geometry is derived from.
     */
    @Synchronized
    fun setMarkerSize(scaledDensity: Float) {
        // The argument is used as the stroke size, so this rebuilds the arrow path, the marker and
        // dot radii, the drawable bounds and the gradient.
        rebuildGeometry(scaledDensity)
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // Nothing is drawn until a location has been set.
        val location = location ?: return

        if (centerX == 0f) {
            centerX = (mapView as View).width / 2f
            centerY = mapView.height / 2f
        }

        lastMapView = mapView

        mapView.zoomAt(location.latitude, location.longitude, screenPoint, true)

        canvas.save()
        canvas.translate(screenPoint.x, screenPoint.y)

        strokePaint.color = circleColor

        canvas.drawCircle(0f, 0f, markerRadius, strokePaint)
        if (location.hasAccuracy()) {
            val accuracy = location.accuracy

            /*
             * only draw accuracy-circle if it will be easy visible and if
			 * it will fully be within the map-view.
			 */
            if (accuracy > 4f) {
                // Converts meters to pixels. For example, 20 m at 0.5 m/px gives a radius of 40
                // px.
                val accuracyRadius = (accuracy / mapView.metersPerPixel).toFloat()

                // The circle is drawn only when it is more than 2 px wider than the marker ring.
                // If it would exceed the configured maximum or half the view, the layer instead
                // shades the marker, recolors its ring and draws a tolerance label 1.5 marker
                // radii below it.
                if (accuracyRadius > markerRadius + 2) {
                    if (accuracyRadius < kotlin.math.min(maxAccuracyRadius, kotlin.math.min(centerX, centerY))) {
                        canvas.drawCircle(0f, 0f, accuracyRadius, strokePaint)
                        canvas.drawCircle(0f, 0f, accuracyRadius, accuracyPaint)
                    } else {
                        canvas.drawCircle(0f, 0f, markerRadius, accuracyPaint)
                        // strokePaint keeps this color for the rest of the frame, so a GPS-delta
                        // arrow drawn below is outlined in it.
                        strokePaint.color = ACCURACY_COLOR
                        canvas.drawCircle(0f, 0f, markerRadius, strokePaint)

                        val accuracyStr = UnitFormatter.formatTolerance(accuracy, formatter).formatWithValue(appContext)
                        accuracyLabel.setText3(accuracyStr)
                        accuracyLabel.draw(canvas, 0f, markerRadius * 1.5f, 0f)
                    }
                }
            }
        }
        if (hasHeading) {
            val heading = mapView.heading
            when (orientation.getSource()) {
                Orientation.Source.GPS_DELTA -> {
                    // This rotation is not separately saved; the outer restore at the end undoes
                    // it.
                    canvas.rotate(orientation.getAzimuth() + 180f - heading)
                    canvas.drawPath(arrowPath, arrowPaint)
                    canvas.drawPath(arrowPath, strokePaint)
                }
                Orientation.Source.MAG_SENSOR -> {
                    canvas.save()

                    // The sector starts at minus half the sweep, so it is symmetric about the
                    // rotated axis. A sweep of 60 covers −30 to +30 degrees.
                    canvas.rotate(orientation.getAzimuth() + 270f - heading, 0f, 0f)

                    arcRect.set(-gradientRadius, -gradientRadius, gradientRadius, gradientRadius)
                    val openingAngle = LocationUpdater.accuracyArc(orientation.getAccuracy())
                    canvas.drawArc(arcRect, -openingAngle.sweepAngle() / 2f, openingAngle.sweepAngle(), true, directionPaint)

                    canvas.restore()

                    // The dot and the drawable are drawn after the restore, so they are unrotated.
                    // The drawable is offset by markerRadius in x and y from the location, within
                    // the bounds set in rebuildGeometry.
                    drawDot(canvas)
                    if (headingDrawable != null) {
                        canvas.save()
                        canvas.translate(markerRadius, markerRadius)
                        headingDrawable.draw(canvas)
                        canvas.restore()
                    }
                }
            }
        } else {
            drawDot(canvas)
        }

        canvas.restore()
    }

    /**
     * Draws the arrow centered and unscaled on the overlay canvas.
     */
    override fun drawOverlay(canvas: Canvas) {
        drawArrow(canvas, false)
    }

    /**
     * Nothing is restored unless a location was saved. When the flag is true, setOrientation
     * re-checks the saved orientation, so a missing or unreliable one clears hasHeading again. The
     * base class's visibility key is not read here.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val kLoc = makeKey(key, "loc")
        if (savedInstanceState.containsKey(kLoc)) {
            val location = savedInstanceState.getParcelable<Location>(kLoc)
            if (location != null) {
                this.location = location
                hasHeading = savedInstanceState.getBoolean(makeKey(key, "hasOrientation"))
                if (hasHeading) {
                    setOrientation(savedInstanceState.getParcelable(makeKey(key, "orientation")))
                }
            }
        }
    }

    /**
     * Writes nothing when there is no location. The orientation is written even when hasHeading is
     * false.
     */
    override fun saveState(outState: Bundle, key: String) {
        val location = location ?: return

        outState.putParcelable(makeKey(key, "loc"), location)
        outState.putBoolean(makeKey(key, "hasOrientation"), hasHeading)
        outState.putParcelable(makeKey(key, "orientation"), orientation)
    }

    /**
     * Resets selected on every call. It projects the location with the last drawn view and reports
     * whether the touch falls inside the touchSlop square.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        val location = location ?: return false

        val mapView = lastMapView ?: return false

        selected = false
        mapView.locationToPoint(location, tmpPoint)
        touchRect.set(tmpPoint.x - touchSlop, tmpPoint.y - touchSlop,
                tmpPoint.x + touchSlop, tmpPoint.y + touchSlop)

        if (touchRect.contains(event.x, event.y)) {
            selected = true
            return true
        }
        return false
    }

    fun drawScaledArrow(c: Canvas, factor: Float) {
        drawArrow(c, true, factor)
    }

    /**
     * Set primary, "accent-color"
     */
    fun setColor(color: Int) {
        arrowPaint.color = color
        dotFillPaint.color = color
        // The ring color is derived from the new accent as its complementary color.
        circleColor = ColorUtils2.complementaryColor(color)
    }

}
