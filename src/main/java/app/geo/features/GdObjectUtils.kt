/*
 * Helpers that classify an Overlay by its runtime subclass, derive its bounding box and display
 * name, and build single-feature collections from point lists. Both create methods draw ids from
 * the shared nextId counter, so each overlay they build gets a new id.
 */
package app.geo.features

import android.content.Context
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

object GdObjectUtils {

    /**
     * Post-incremented on use, so the first created overlay gets id 0 and the next gets 1.
     */
    private var nextId = 0L

    fun getBoundingBox(gdObject: Overlay): BBox84 {
        // Overlays of other subclasses fall back to a box built from their center point.
        return when (gdObject) {
            is PolylineOverlay -> gdObject.bbox
            is PolygonObject -> gdObject.bbox
            is MultiPolygonOverlay -> gdObject.bbox
            else -> BBox84.fromPoints(gdObject.center)
        }
    }

    fun createPath(ctx: Context, points: List<AGeoPoint>, tags: HashMap<String, String>?): FeatureCollection {
        val fc = FeatureCollection()
        val po = PolylineOverlay(ctx, nextId++)
        // Null tags leave the overlay's own tags untouched.
        tags?.also { po.tags = it }
        fc.addObject(po)
        points.forEach {
            po.addPoint(it)
        }
        return fc
    }

    fun createPolygon(ctx: Context, points: List<AGeoPoint>, tags: HashMap<String, String>?): FeatureCollection {
        val fc = FeatureCollection()
        val po = PolygonObject(ctx, nextId++)
        tags?.also { po.tags = it }
        fc.addObject(po)
        points.forEach {
            po.addGeoPoint(it)
        }
        return fc
    }

    fun getDisplayName(ctx: Context, gdObject: Overlay): String {
        val title = gdObject.title
        // A blank title, such as only spaces, falls back to the type name.
        if (!title.isNullOrBlank()) return title

        return gdObject.getTypeName(ctx)
    }

    /**
     * Any unmatched subclass is reported as Point.
     */
    fun getType(gdObject: Overlay): GdObjectType = when (gdObject) {
        is PolylineOverlay -> GdObjectType.Path
        is PolygonObject -> GdObjectType.Polygon
        is MultiPolygonOverlay -> GdObjectType.MultiPolygon
        else -> GdObjectType.Point
    }

}
