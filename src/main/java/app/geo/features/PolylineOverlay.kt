/*
 * Holds a line as an ordered list of geographic points, widening a bounding box with each
 * addPoint, and exports it as a GeoJSON LineString with longitude-first pairs. Drawing is skipped
 * unless the overlay is enabled and its box meets the view box. When it does draw, PathGeometry
 * draws the points in the contour paint, with the highlight paint underneath when highlighted. A
 * draw records the map view and view box, which hitTest needs to test a touch against the line
 * within touchTolerance. The colour, stroke width and opacity setters change the contour paint and
 * record matching simplestyle tags for export.
 */
package app.geo.features

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R
import org.json.JSONArray
import org.json.JSONObject
import app.route.GeoPoint
import app.util.PathGeometry
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

class PolylineOverlay(ctx: Context, id: Long, dc: DrawConfig = DefaultLineStyle(ctx)) :
    Overlay(id),
    Paintable {
    val points = arrayListOf<GeoPoint>()
    private val drawConfig = dc
    val bbox = BBox84()
    private val centerPoint = AGeoPoint()

    private val lineRenderer = PathGeometry()
    private val touchTolerance = ctx.resources.getDimension(R.dimen.touchTolerance)
    private var mapView: TiledMapView? = null
    private var lastBbox: BBox84? = null

    override var alpha2: Float
        get() = drawConfig.contourPaint().alpha / 255f
        set(value) {
            // The float is scaled to 0..255 and truncated. For example, 0.5 stores alpha 127, so
            // the getter then returns 127/255, about 0.498, not exactly 0.5.
            drawConfig.contourPaint().alpha = (value * 255f).toInt()
            putStyleTag("stroke-opacity", value.toString())
        }

    private val paint = Paint()

    init {
        paint.strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
        paint.color = Color.RED
        paint.isAntiAlias = true
    }

    override fun setColor2(color: Int) {
        drawConfig.contourPaint().color = color
        // The tag keeps only the RGB part; for example, 0xFF3366CC is stored as "#3366cc".
        putStyleTag("stroke", color)
    }

    override fun setStrokeWidth(width: Float) {
        // The paint holds the width multiplied by strokeScale and getStrokeWidth divides it back
        // out. If strokeScale were 2, a width of 3 would be stored as 6 and read back as 3.
        drawConfig.contourPaint().strokeWidth = width * drawConfig.strokeScale()
        putStyleTag("stroke-width", width.toString())
    }

    override fun getStrokeWidth(): Float = drawConfig.contourPaint().strokeWidth / drawConfig.strokeScale()

    /**
     * Recomputed from the current bbox on every read, written into centerPoint, so it follows
     * points added after construction.
     */
    override val center: AGeoPoint
        get() = bbox.getCenter(centerPoint)

    override fun toGeoJson(): JSONObject {
        val result = JSONObject()
        result.put("type", "LineString")
        val array = JSONArray()
        points.forEach {
            val latLng = JSONArray()
            latLng.put(it.longitude)
            latLng.put(it.latitude)
            array.put(latLng)
        }
        result.put("coordinates", array)
        return result
    }

    fun addPoint(lat: Double, lng: Double) {
        points += AGeoPoint(lat, lng)
        // The first point makes a zero-size box; each later point widens it by max north and east,
        // min south and west. Example: (10, 20) then (5, 30) gives north 10, east 30, south 5,
        // west 20.
        if (points.size == 1) {
            bbox.set(lat, lng, lat, lng)
        } else {
            bbox.set(
                max(bbox.getNorth(), lat),
                max(bbox.getEast(), lng),
                min(bbox.getSouth(), lat),
                min(bbox.getWest(), lng)
            )
        }
    }

    fun addPoint(point: GeoPoint) {
        addPoint(point.latitude, point.longitude)
    }

    fun drawPolyline(
        c: Canvas,
        mapView: TiledMapView,
        mapBbox: BBox84,
        reuse: Path,
        highlight: Boolean,
        userPaint: DrawConfig?
    ) {
        if (isEnabled && bbox.intersects(mapBbox)) {
            // The highlight stroke is drawn first so that the contour line lands on top of it.
            if (highlight) {
                lineRenderer.drawPolyline(
                    c,
                    mapView,
                    mapBbox,
                    points,
                    drawConfig.highlightPaint(),
                    null
                )
            }

            lineRenderer.drawPolyline(
                c,
                mapView,
                mapBbox,
                points,
                drawConfig.contourPaint(),
                null
            )

            // remembered for hit testing
            if (this.mapView == null) {
                this.mapView = mapView
            }
            // This stores the caller's box object itself, not a copy. mapView is kept from the
            // first visible draw only, while lastBbox is replaced on every visible draw.
            this.lastBbox = mapBbox
            isVisible = true
        } else {
            isVisible = false
        }
    }

    fun getPoints(): List<GeoPoint> = Collections.unmodifiableList(points)

    /**
     * Returns false until the line has been drawn at least once, because both mapView and lastBbox
     * start null.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val mv = this.mapView ?: return false
        val bb = this.lastBbox ?: return false
        return lineRenderer.isNearPolyline(
            mv,
            bb,
            points,
            x,
            y,
            touchTolerance
        )
    }

    override fun draw(
        canvas: Canvas,
        mapView: TiledMapView,
        bbox: BBox84,
        obj: Any,
        highlight: Boolean,
        dc: DrawConfig?
    ) {
        // obj must be a Path, as OverlayDrawer passes for lines; any other type throws
        // ClassCastException.
        drawPolyline(canvas, mapView, bbox, obj as Path, highlight, dc)
    }

    override fun getTypeName(ctx: Context): String = ctx.getString(R.string.line_type_name)
}
