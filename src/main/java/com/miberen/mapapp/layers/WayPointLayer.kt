/*
 * Shows one waypoint as a filled dot inside an outline ring, with a callout bubble listing the
 * waypoint's name, description and altitude. The callout also shows distance, bearing and one
 * extra text when these are present in the waypoint's extras. updateText rebuilds that text
 * whenever the waypoint is restored, refreshed or updated from a new device location.
 * updateFromLocation writes distance and bearing into the extras and remembers which of the two
 * were requested, so updateLocation repeats the same choice. Drawing does nothing until a waypoint
 * is present.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.text.Layout
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.LabelRenderer
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.VerticalAlign
import app.route.FloatPoint
import app.util.GeoDistance
import app.util.Measure
import app.util.UnitFormatter

/**
 * Draws a dot with callout (PopUp-style).
 *
 */
class WayPointLayer(
    private val context: Context,
    color: Int,
    private val radius: Float,
    textSize: Float,
    private val headingLabel: String?,
    private val distanceLabel: String?,
    private val bearingLabel: String?,
) : MapLayer() {

    private var waypoint: WayPoint? = null
    private var distanceEnabled = true
    private var bearingEnabled = true
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        setColor(color)
    }
    /**
     * Copies fillPaint's settings, including anti-aliasing, and then replaces only the color.
     */
    private val outlinePaint = Paint(fillPaint).apply {
        setColor(ContextCompat.getColor(context, AppResources2.ColorRes.outlineColor))
    }
    private val outerRadius = radius * 2f

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        setColor(ContextCompat.getColor(context, AppResources2.ColorRes.strokeColor))
        strokeWidth = context.resources.getDimension(AppResources2.DimenRes.strokeWidth)
    }

    private val geoCalculator = GeoDistance()
    private val callout = TextLabel2(
        context,
        null,
        textSize,
        ContextCompat.getColor(context, AppResources2.ColorRes.calloutFillColor),
        ContextCompat.getColor(context, AppResources2.ColorRes.calloutBorderColor),
        Layout.Alignment.ALIGN_CENTER,
        HorizontalAlign.CENTER,
        VerticalAlign.TOP
    ).apply {
        // The callout size dimension sets both the arrow offset and the corner radius, and half of
        // it sets the text size.
        backgroundStyle = LabelRenderer.BubbleShape.RectWithArrow
        setBorderPaint(strokePaint)
        val calloutSize = context.resources.getDimension(AppResources2.DimenRes.calloutSize)
        arrowOffset = calloutSize

        cornerRadius = calloutSize

        setTextSize3(calloutSize / 2f)
        setBoundsEnabled(true)

    }

    private val screenPoint = FloatPoint()

    private val formatter = Measure()

    private val paddingX = context.resources.getDimensionPixelSize(AppResources2.DimenRes.paddingX)
    private val paddingY = context.resources.getDimensionPixelSize(AppResources2.DimenRes.padding)

    private val calloutPadding = paddingY

    init {
        zIndex = 500
    }

    private fun updateText(point: WayPoint, text: String?) {
        // An explicit text replaces the built text completely; every call in this class passes
        // null.
        callout.setText4(text ?: buildString {
            append(point.getName())
            // Each section after the name starts on a new line. A waypoint with a description and
            // an altitude gives three lines: the name, the description, then the labelled
            // altitude.
            if (!point.getDescription().isNullOrBlank()) {
                append("\n")
                append(point.getDescription())
            }
            if (point.hasAltitude()) {
                append("\n")
                // A null label leaves out the "label: " prefix but keeps the value.
                headingLabel?.also {
                    append(it + ": ")
                }
                append(UnitFormatter.formatAltitude(point.altitude.toDouble(), formatter).formatWithValue(context))
            }
            // The casts below require a Double under dk_d and dk_b and a String under dk_ai.
            if (point.hasExtra("dk_d")) {
                append("\n")
                distanceLabel?.also {
                    append(it + ": ")
                }
                append(
                    UnitFormatter.formatDistance(point.getExtra("dk_d") as Double, formatter)
                        .formatWithValue(context)
                )
            }
            if (point.hasExtra("dk_b")) {
                append("\n")
                bearingLabel?.also {
                    append(it + ": ")
                }
                append(
                    UnitFormatter.formatAngle((point.getExtra("dk_b") as Double).toFloat(), formatter)
                        .formatWithValue(context, Measure.TextStyle2.SHORT)
                )
            }
            if (point.hasExtra("dk_ai")) {
                append("\n")
                append(point.getExtra("dk_ai") as String)
            }
        })
    }

    /**
     * Rebuilds the callout text from the current waypoint.
     */
    fun refreshLabel() {
        waypoint?.also {
            updateText(it, null)
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        synchronized(this) {
            // Nothing is written when no waypoint is set, so restoreState finds no key and keeps
            // the current state.
            waypoint?.also {
                outState.putParcelable(key, it)
            }
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        if (savedInstanceState.containsKey(key)) {
            savedInstanceState.getParcelable<WayPoint>(key)?.also {
                waypoint = it
                updateText(it, null)
            }
        }
    }

    private fun updateFromLocation(location: Location, distance: Boolean, bearing: Boolean): Boolean {
        waypoint?.also { wp ->
            synchronized(wp) {
                // The extras are written and the text rebuilt inside one lock on the waypoint
                // object.
                if (distance) {
                    wp.putExtra(
                        "dk_d",
                        geoCalculator.locationDistance(location, wp.getLocation())
                    )
                }
                if (bearing) {
                    wp.putExtra(
                        "dk_b",
                        geoCalculator.bearingBetweenLocations(location, wp.getLocation())
                    )
                }
                updateText(wp, null)
            }
            // Both flags start true, so the first updateLocation computes distance and bearing. A
            // false flag leaves any earlier extra of that kind in place, and it is still shown.
            this.distanceEnabled = distance
            this.bearingEnabled = bearing

            return true
        }
        // With no waypoint, nothing is updated, the flags keep their values, and the result is
        // false.
        return false
    }

    /**
     * Update with the current location (some other location than what this layer represents), so
     * this waypoint will also contain the current distance from.
     */
    fun updateLocation(loc: Location): Boolean {
        return updateFromLocation(loc, distanceEnabled, bearingEnabled)
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val wp = waypoint ?: return
        mapView.locationToPoint(wp.getLocation(), screenPoint)

        // The alignment flips when the point lies in the top quarter of the view. With a height of
        // 2000, a point at y 300 gets BOTTOM and one at y 900 gets TOP.
        callout.vAlign = if (screenPoint.y < (mapView as View).height * 0.25) {
            VerticalAlign.BOTTOM
        } else {
            VerticalAlign.TOP
        }
        c.save()
        c.translate(screenPoint.x, screenPoint.y)
        // The outline circle, at twice the radius, goes first so the fill circle covers its middle
        // and leaves a ring.
        c.drawCircle(0f, 0f, outerRadius, outlinePaint)
        c.drawCircle(0f, 0f, radius, fillPaint)
        // The canvas is restored before the callout, which takes absolute view coordinates.
        c.restore()
        callout.draw(c, screenPoint.x, screenPoint.y, 0f)
    }

    fun setCalloutOffset(padding: Float) {
        // This replaces the offset that the initializer took from the callout size dimension.
        callout.arrowOffset = padding
    }
}
