/*
 * Groups PolygonObject members into one overlay and keeps a combined bounding box and its centre
 * current as each polygon is added. When merging is switched on with setMerging before adding, a
 * polygon that an existing member contains becomes a hole in that member instead of a new member.
 * When merging is off, every polygon is kept as its own member. Drawing and hit testing go to each
 * member in turn. isVisible records whether the last draw's view box met the combined box.
 */
package app.geo.features

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import org.json.JSONObject
import com.miberen.mapapp.R

class MultiPolygonOverlay(id: Long, dc: DrawConfig? = null) : Overlay(id) {
    private val polygons = arrayListOf<PolygonObject>()
    val bbox = BBox84()
    override val center = AGeoPoint()
    private var merging = false

    /**
     * Returns the first member, in insertion order, whose containsPolygon accepts the new polygon,
     * or null when none does.
     */
    private fun findIntersecting(gdPolygon: PolygonObject): PolygonObject? {
        return polygons.firstOrNull { it.containsPolygon(gdPolygon) }
    }

    override fun toGeoJson(): JSONObject {
        val result = JSONObject()
        result.put("type", "MultiPolygon")
        return result
    }

    fun addPolygon(gdPolygon: PolygonObject) {
        // The first polygon copies its box, so the box's initial values never enter the union. The
        // union runs before the merge branch, so it also takes in polygons that become holes.
        if (polygons.isEmpty()) {
            bbox.copyFrom(gdPolygon.bbox)
        } else {
            bbox.union(gdPolygon.bbox)
        }
        bbox.getCenter(center)

        if (!merging) {
            polygons += gdPolygon
        } else {
            // when merging, a polygon inside an existing one is added to it as a hole
            findIntersecting(gdPolygon)?.let { intersecting ->
                intersecting.startHole()
                // Only the points are copied into the containing polygon, between startHole and
                // finishHole. The incoming PolygonObject itself is not stored.
                gdPolygon.points.forEach {
                    intersecting.addGeoPoint(it)
                }
                intersecting.finishHole()
            } ?: run {
                polygons += gdPolygon
            }
        }
    }

    fun drawPolygons(
        c: Canvas,
        mapView: TiledMapView,
        mapBbox: BBox84,
        reuse: Path,
        highlight: Boolean,
        userPaint: DrawConfig?
    ) {
        if (isEnabled && bbox.intersects(mapBbox)) {
            polygons.forEach {
                it.drawTo(c, mapView, mapBbox, reuse, highlight, userPaint)
            }
            isVisible = true
        } else {
            isVisible = false
        }
    }

    fun setMerging(merging: Boolean) {
        this.merging = merging
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        polygons.forEach {
            if (it.hitTest(x, y)) return true
        }
        return false
    }

    /**
     * obj must be a Path, the reused path OverlayDrawer passes in; any other type throws
     * ClassCastException.
     */
    override fun draw(canvas: Canvas, mapView: TiledMapView, bbox: BBox84, obj: Any, highlight: Boolean, dc: DrawConfig?) {
        drawPolygons(canvas, mapView, bbox, obj as Path, highlight, dc)
    }

    override fun getTypeName(ctx: Context): String = ctx.getString(R.string.multi_polygon_type_name)
}
