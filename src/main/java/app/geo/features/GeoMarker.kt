/*
 * Draws a single point feature as a circle and exports it as a GeoJSON Point. draw projects the
 * stored centre to screen pixels, paints the optional fill and then the contour, and records in
 * isVisible whether the marker was drawn in this pass.
 */
package app.geo.features

import android.content.Context
import android.graphics.Canvas
import app.route.FloatPoint
import app.route.GeoPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import org.json.JSONArray
import org.json.JSONObject

/**
 * A round marker of [radius] pixels at a point.
 */
class GeoMarker(ctx: Context, id: Long, point: GeoPoint, private val radius: Double) : Overlay(id) {

    private val style = DefaultPointStyle(ctx)
    override val center = AGeoPoint()
    /**
     * Reused on every draw, so projecting the centre allocates nothing.
     */
    private val screenPoint = FloatPoint()

    init {
        center.setFrom(point)
    }

    override fun toGeoJson(): JSONObject {
        val result = JSONObject()
        result.put("type", "Point")
        // GeoJSON puts longitude before latitude.
        result.put("coordinates", JSONArray().put(center.longitude).put(center.latitude))
        return result
    }

    override fun draw(canvas: Canvas, mapView: TiledMapView, bbox: BBox84, obj: Any, highlight: Boolean, dc: DrawConfig?) {
        // A disabled marker, or one whose centre lies outside the box, is not drawn and is marked
        // invisible.
        if (isEnabled && bbox.containsGeoPoint(center)) {
            mapView.projectPoint(center, screenPoint)
            val r = radius.toFloat()
            style.fillPaint()?.let { canvas.drawCircle(screenPoint.x, screenPoint.y, r, it) }
            // The contour is drawn after the fill so it stays on top; highlighting swaps in the
            // highlighted paint.
            canvas.drawCircle(screenPoint.x, screenPoint.y, r, if (highlight) style.highlightPaint() else style.contourPaint())
            isVisible = true
        } else {
            isVisible = false
        }
    }

    override fun getTypeName(ctx: Context): String = ctx.getString(R.string.point_type_name)
}
