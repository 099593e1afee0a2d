/*
 * Keeps a list of map points, each shown as a green waypoint icon with an optional boxed text
 * block. addLabel creates an item and appends it, and the caller then sets the text and the
 * hasText flag on the item it returns. Each draw projects every enabled item to view pixels and
 * records whether the item lies inside the view bounds. It then draws the icon and, when the item
 * has a label, a filled rectangle and the text layout. The layout and its bounds are measured once
 * in setText, so drawing only translates and paints.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.model.AGeoPoint
import app.route.FloatPoint

/**
 * A layer just showing labels at given locations.
 *
 */
class LabelLayer(ctx: Context) : MapLayer() {

    private val labels = ArrayList<LabelItem>()
    private val iconProvider = WaypointIconFactory(ctx)

    private val tmpPoint = FloatPoint()

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        setColor(ContextCompat.getColor(ctx, AppResources2.ColorRes.labelFillColor))
    }
    private val textPaint = TextPaint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(AppResources2.DimenRes.textSize)
        typeface = Typeface.DEFAULT
        setColor(ContextCompat.getColor(ctx, AppResources2.ColorRes.labelTextColor))
    }

    private val labelBounds = RectF()
    private val viewBounds = Rect()
    private val innerBounds = Rect()

    private val padding = ctx.resources.getDimensionPixelSize(AppResources2.DimenRes.padding)
    private val spacing = ctx.resources.getDimension(AppResources2.DimenRes.spacing)
    private val labelOffsetY = ctx.resources.getDimension(AppResources2.DimenRes.labelOffsetY)
    private val inset = ctx.resources.getDimensionPixelSize(AppResources2.DimenRes.inset)

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // innerBounds copies the bounds read here and shrinks them by inset on every side. For
        // example, 0,0,1080,1920 with an inset of 24 becomes 24,24,1056,1896.
        mapView.invalidateRect(viewBounds)
        innerBounds.set(viewBounds)
        innerBounds.inset(inset, inset)

        for (label in labels) {
            if (!label.isEnabled) {
                continue
            }
            mapView.projectPoint(label.location, tmpPoint)
            // The coordinates are cut to whole pixels for Rect.contains, which counts the left and
            // top edges as inside and the right and bottom edges as outside.
            val x = tmpPoint.x.toInt()
            val y = tmpPoint.y.toInt()
            label.isIconVisible = viewBounds.contains(x, y)
            label.isOnScreen = !innerBounds.contains(x, y)
            if (label.isIconVisible) {

                val mapIcon = label.mapIcon
                mapIcon.draw(canvas, tmpPoint)

                if (label.hasLabel()) {
                    // save and restore keep both translations local to this label, so the next
                    // label starts from the untranslated canvas.
                    canvas.save()
                    canvas.translate(tmpPoint.x, tmpPoint.y)
                    val bounds = label.textBounds!!
                    // This shifts left by half the text width and down by labelOffsetY, which
                    // centers the box horizontally on the icon point.
                    canvas.translate(-bounds.centerX().toFloat(), labelOffsetY)
                    labelBounds.set(bounds)
                    canvas.drawRect(labelBounds, fillPaint)
                    label.layout!!.draw(canvas)
                    canvas.restore()
                }
            }
        }
    }

    /**
     * Adds a label item with a green waypoint icon at the given location.
     */
    fun addLabel(lat: Double, lon: Double): LabelItem =
        LabelItem(iconProvider.getIcon(WaypointIconFactory.TrackIconType.WAYPOINT_GREEN)!!, lat, lon).also {
            labels.add(it)
        }

    inner class LabelItem(val mapIcon: WaypointIconFactory.MapIcon, val location: AGeoPoint) {

        var isEnabled: Boolean = true
        var isIconVisible: Boolean = true

        var isOnScreen: Boolean = false
            internal set

        var layout: StaticLayout? = null
            private set
        private val measureRect = Rect()
        var textBounds: Rect? = null
            private set
        private var text: String? = null
        private var hasText = false

        constructor(mapIcon: WaypointIconFactory.MapIcon, lat: Double, lon: Double) : this(mapIcon, AGeoPoint(lat, lon))

        /**
         * True only when setHasText(true) was called and setText received a non-null string; a
         * null text leaves any earlier layout and bounds unchanged.
         */
        fun hasLabel(): Boolean = hasText && text != null

        fun setHasText(hasText: Boolean) {
            this.hasText = hasText
        }

        fun setText(text: String?) {
            if (text != null) {
                val lines = Regex("\n").split(text, 0)
                // Trailing empty lines are dropped for measuring, so "A\nB\n\n" is measured as A
                // and B, but the layout still uses the full text.
                val actualLines = lines.take(lines.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                var maxWidth = 0
                for (line in actualLines) {
                    textPaint.getTextBounds(line, 0, line.length, measureRect)
                    // A negative inset widens the measured box by padding on each side, so a 120
                    // px line with padding 8 counts as 136 px.
                    measureRect.inset(-padding, -padding)
                    if (measureRect.width() > maxWidth) {
                        maxWidth = measureRect.width()
                    }
                }
                val widthf = maxWidth.toFloat()
                // The widest padded line sets the layout width, capped at spacing. With a widest
                // line of 136 and spacing of 100, the layout is 100 px wide and longer lines wrap.
                val width = widthf.coerceAtMost(spacing).toInt()
                layout = StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, padding.toFloat(), true)
                textBounds = Rect(0, 0, layout!!.width, layout!!.height)
                this.text = text
            }
        }

    }
}
