/*
 * Draws one geographic point as a circle, optionally topped by a waypoint icon, and exports it as
 * a GeoJSON Point. The circle's radius is the style radius times a factor chosen by size, and
 * iconId picks the icon by numeric index. Each draw projects the centre into screenPoint and sets
 * isVisible, and hitTest reads both, so hit results follow the most recent draw. setColor3
 * recolours the style's shared paints in place and records the colour as a marker-color tag.
 */
package app.geo.features

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R
import org.json.JSONArray
import org.json.JSONObject
import app.route.FloatPoint
import app.route.GeoPoint
import app.util.AppLog
import app.util.ColorUtils2
import app.util.PathGeometry

class PointOverlay(ctx: Context, id: Long, centerPoint: GeoPoint, drawConfiguration: CircleStyle = DefaultPointStyle(ctx)) :
        Overlay(id),
        MarkerStyle
{
    private val style = drawConfiguration
    override val center = AGeoPoint()
    private val drawer = PathGeometry()
    private val icon = WaypointIconFactory(ctx)
    private val screenPoint = FloatPoint()

    override var size: MarkerStyle.Size = MarkerStyle.Size.Medium
    override var iconId: String = ""

    init {
        center.setFrom(centerPoint)
    }

    // the icon id holds the index of a waypoint icon
    private fun resolveIcon(): WaypointIconFactory.MapIcon? {
        if (!iconId.isBlank()) {
            try {
                val index = Integer.parseInt(iconId)
                if (index >= 0) {
                    return icon.iconByCode(index)
                }
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
            }
        }
        return null
    }

    // Example: with a style radius of 10, Small draws at 7.1, Medium at 10 and Large at 20. The
    // icon gets the same factor.
    private fun getScale(): Float {
        return when(size) {
            MarkerStyle.Size.Small -> 0.71f
            MarkerStyle.Size.Large -> 2f
            else -> 1f
        }
    }

    // GeoJSON puts longitude first, so a centre at latitude 52.1, longitude 4.3 becomes [4.3,
    // 52.1].
    override fun toGeoJson(): JSONObject {
        val result = JSONObject()
        result.put("type", "Point")
        val point = JSONArray()
        point.put(center.longitude)
        point.put(center.latitude)
        result.put("coordinates", point)
        return result
    }

    override fun draw(
        canvas: Canvas,
        mapView: TiledMapView,
        bbox: BBox84,
        obj: Any,
        highlight: Boolean,
        dc: DrawConfig?
    ) {
        drawPoint(canvas, mapView, bbox, obj as Unit, highlight, dc)
    }

    fun drawPoint(
        c: Canvas,
        mapView: TiledMapView,
        mapBbox: BBox84,
        reuse: Unit,
        highlight: Boolean,
        userPaint: DrawConfig?
    ) {
        if (isEnabled && mapBbox.containsGeoPoint(center)) {
            val scale = getScale()
            val radius = style.radius * scale
            mapView.projectPoint(center, screenPoint)
            // Drawing order is the fill (only when the style has one), then the outline in
            // highlight or contour paint, then the icon, so each layer covers the one before.
            val fill = style.fillPaint()
            if (fill != null) {
                c.drawCircle(screenPoint.x, screenPoint.y, radius, fill)
            }
            c.drawCircle(
                screenPoint.x,
                screenPoint.y,
                radius,
                if (highlight) style.highlightPaint() else style.contourPaint()
            )
            resolveIcon()?.draw(c, screenPoint, scale, highlight)
            isVisible = true
        } else {
            isVisible = false
        }
    }

    override fun setColor3(color: Int) {
        putStyleTag("marker-color", color)
        // Paint.color also sets alpha, so alpha is applied after the colour to stay at 0xc4 (196
        // of 255). With a fill, the contour gets the complementary colour; without one, the
        // contour takes the colour itself.
        style.fillPaint()?.let {
            it.color = color
            it.alpha = 0xc4
            style.contourPaint().color = ColorUtils2.complementaryColor(color)
        } ?: run {
            style.contourPaint().color = color
        }
    }

    // False before the first draw or while off view. Otherwise the touch must lie strictly within
    // style.radius of the last projected centre; for example, radius 10 accepts a distance of 9.9
    // but not 10.
    override fun hitTest(x: Float, y: Float): Boolean {
        return isVisible && drawer.distanceFloats(screenPoint.x, screenPoint.y, x, y) < style.radius
    }

    override fun getTypeName(ctx: Context): String = ctx.getString(R.string.point_type_name)
}
