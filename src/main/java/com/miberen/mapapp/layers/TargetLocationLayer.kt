/*
 * Shows the way from the current location to a target. setTarget and setCurrentLocation store the
 * two Locations, and setCurrentLocation also precomputes the distance label and its padded bounds.
 * onDraw does nothing until both locations are set. It then asks the map view for screen endpoints
 * of the connecting segment and draws the dashed line and the target icon. When enabled, it also
 * draws the label a fixed gap from the current position toward the target.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.route.FloatPoint
import app.route.Vector2
import app.util.ColorUtils2
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.ui.DashPathEffectFactory

/**
 * Draws a dashed line from the current location to the target, the target icon and
 * optionally a label with the distance to the target.
 */
class TargetLocationLayer(
    ctx: Context,
    private val targetIcon: WaypointIconFactory.TrackIconType,
    color: Int,
    textSize: Float,
    private val showLabel: Boolean
) : MapLayer() {

    private val iconRenderer = WaypointIconFactory(ctx)
    private val linePaint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.strokeWidth)
        this.color = color
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val textPaint = Paint().apply {
        this.color = Color.WHITE
        this.textSize = textSize
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    /**
     * The label background uses the color complementary to the line color, at alpha 153, about 60
     * percent opacity.
     */
    private val backgroundPaint = Paint().apply {
        this.color = ColorUtils2.complementaryColor(color)
        isAntiAlias = true
        alpha = 153
    }

    private val textBounds = Rect()
    private val labelRect = RectF()

    private val appContext = ctx.applicationContext

    private var targetLocation: Location? = null
    private var currentLocation: Location? = null

    private val measure = Measure()
    private val currentScreen = FloatPoint()
    private val targetScreen = FloatPoint()
    private val lineStart = FloatPoint()
    private val lineEnd = FloatPoint()
    private val originVector = Vector2()
    private val offsetVector = Vector2()
    private val linePath = Path()
    private val labelCornerRadius = ctx.resources.getDimension(AppResources2.DimenRes.labelCornerRadius)
    private val labelGap = ctx.resources.getDimension(AppResources2.DimenRes.labelGap)

    private var label: String? = null

    /**
     * The dashes are applied as a path effect, so the straight path drawn in onDraw renders
     * dashed.
     */
    init {
        val dashLen = ctx.resources.getDimension(AppResources2.DimenRes.dashLength)
        linePaint.pathEffect = DashPathEffectFactory.create(dashLen)
        zIndex = 400
    }

    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        val currentLoc = currentLocation ?: return
        val targetLocation = targetLocation ?: return

        // zoomToBox fills lineStart and lineEnd with the segment's screen endpoints; when it
        // returns false nothing is drawn, not even the target icon.
        val hasLine = mapView.zoomToBox(
            currentLoc.latitude, currentLoc.longitude,
            targetLocation.latitude, targetLocation.longitude,
            lineStart, lineEnd,
            true
        )

        if (!hasLine) return

        linePath.reset()
        linePath.moveTo(lineStart.x, lineStart.y)
        linePath.lineTo(lineEnd.x, lineEnd.y)
        canvas.drawPath(linePath, linePaint)

        mapView.locationToPoint(currentLoc, currentScreen)
        mapView.locationToPoint(targetLocation, targetScreen)
        iconRenderer.drawIcon(canvas, targetIcon, targetScreen.x, targetScreen.y)

        // The local copy lets the nullable label field be smart-cast.
        val label = label
        if (showLabel && label != null) {
            // offsetVector is the screen vector from the current position to the target. The label
            // is placed only when that vector is longer than twice labelGap, and then it sits
            // labelGap along it. For example, with current (100,100), target (400,500) and gap 50,
            // the vector (300,400) of length 500 becomes (30,40), so the label is centered at
            // (130,140).
            originVector.set(currentScreen.x, currentScreen.y)
            offsetVector.set(targetScreen.x, targetScreen.y)
            offsetVector.subtract(originVector)
            if (offsetVector.getLength() > 2 * labelGap) {
                offsetVector.normalize().scale(labelGap.toDouble())

                val cx = (currentScreen.x + offsetVector.getX()).toFloat()
                val cy = (currentScreen.y + offsetVector.getY()).toFloat()
                // textBounds already includes the corner-radius padding added in
                // setCurrentLocation, so the rounded rect fits around the text.
                val halfWidth = textBounds.width() / 2f
                val halfHeight = textBounds.height() / 2f
                labelRect.set(cx - halfWidth, cy - halfHeight, halfWidth + cx, halfHeight + cy)
                canvas.drawRoundRect(labelRect, labelCornerRadius, labelCornerRadius, backgroundPaint)

                // The baseline sits half the text size below the center, less half the corner
                // radius, which places the text vertically inside the box.
                canvas.drawText(label, cx, cy - labelCornerRadius / 2 + textPaint.textSize / 2, textPaint)
            }
        }
    }

    fun setTarget(target: Location, label: String) {
        targetLocation = target
    }

    /**
     * A label is computed only when a target is already set; otherwise the location is stored and
     * the previous label is kept, so setTarget needs to come first.
     */
    fun setCurrentLocation(loc: Location) {
        currentLocation = loc

        if (showLabel) {
            // distanceTo gives meters, which UnitFormatter turns into display text.
            val distance = loc.distanceTo(targetLocation ?: return)

            this.label = UnitFormatter.formatDistance(distance.toDouble(), measure).formatWithValue(appContext)
            val label = label!!
            textPaint.getTextBounds(label, 0, label.length, textBounds)
            // Negative insets grow the bounds by the corner radius on each side, so 80x20 text
            // with radius 6 becomes 92x32.
            textBounds.inset(-labelCornerRadius.toInt(), -labelCornerRadius.toInt())
        }
    }
}
