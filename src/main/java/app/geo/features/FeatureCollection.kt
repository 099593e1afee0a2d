/*
 * Groups map overlays into per-kind lists (point-like nodes, otherObjects, paths, polygons,
 * multipolygons) and answers queries across all of them. Each add method stores the item, points
 * its layer back at this collection and marks the cached bounds stale, so the bounds getter
 * recomputes the shared box only after a change. Lookups, property handling and GeoJSON export
 * walk the lists in one fixed order: nodes, otherObjects, paths, polygons, multipolygons.
 * getDescription turns the sizes of the non-empty lists into a comma-joined, pluralized summary
 * built from app resources.
 */
package app.geo.features

import android.content.Context
import com.miberen.mapapp.R
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.model.BBox84
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds connected [Overlay] classes grouped by their represented feature.
 */
class FeatureCollection {

    var mapContext: TimedLocationItem? = null
    val properties: HashMap<String, Any>? = null

    /**
     * Dirty flag for boundsBox; it starts true so the first read of bounds computes the box, every
     * add method sets it, and only the bounds getter clears it.
     */
    private var boundsStale = true
    val nodes = ArrayList<Overlay>()
    val otherObjects = ArrayList<Overlay>()
    val paths = ArrayList<PolylineOverlay>()
    val polygons = ArrayList<PolygonObject>()
    val multiPolygons = ArrayList<MultiPolygonOverlay>()
    private val pendingObjects = ArrayList<Overlay>()
    /**
     * A single box reused by every bounds read, so a caller holding the returned reference sees it
     * change on the next recomputation.
     */
    private val boundsBox = BBox84()

    /**
     * Adds the separator only between entries: nothing goes before the first text, and no second
     * copy is added when the builder already ends with it; e.g. "a" then "b" with ", " gives "a,
     * b".
     */
    private fun appendSeparated(builder: StringBuilder, text: String, separator: String) {
        if (builder.length > 0 && builder.endsWith(separator).not()) {
            builder.append(separator)
        }
        builder.append(text)
    }

    fun addObject(gdObject: Overlay) {
        // Dispatches on runtime type: PointOverlay and GeoMarker both go to nodes, an overlay
        // matching none of the branches is not stored anywhere, and nothing here fills
        // otherObjects.
        when (gdObject) {
            is PointOverlay -> addNode(gdObject)
            is GeoMarker -> addNode(gdObject)
            is PolylineOverlay -> addPath(gdObject)
            is PolygonObject -> addPolygon(gdObject)
            is MultiPolygonOverlay -> addMultiPolygon(gdObject)
        }
    }

    fun addMultiPolygon(multiPolygon: MultiPolygonOverlay) {
        // The back-reference lets the item reach its collection, and setting boundsStale makes the
        // next bounds read include it.
        multiPolygon.layer = this
        multiPolygons.add(multiPolygon)
        boundsStale = true
    }

    fun addPath(path: PolylineOverlay) {
        path.layer = this
        paths.add(path)
        boundsStale = true
    }

    fun addNode(node: Overlay) {
        node.layer = this
        nodes.add(node)
        boundsStale = true
    }

    fun addPolygon(polygon: PolygonObject) {
        polygon.layer = this
        polygons.add(polygon)
        boundsStale = true
    }

    fun handleProperty(id: Long, propertyName: String) {
        // Calls handleProperty on every object with the given id, not only the first, because the
        // loop never stops early; each call also builds a fresh combined list through allObjects.
        for (`object` in allObjects) {
            if (`object`.id == id) {
                `object`.handleProperty()
            }
        }
    }

    val allObjects: ArrayList<Overlay>
        get() {
            // Builds a new list on each read, so adding to or removing from the result leaves this
            // collection's lists unchanged.
            val result = ArrayList<Overlay>()
            result.addAll(nodes)
            result.addAll(otherObjects)
            result.addAll(paths)
            result.addAll(polygons)
            result.addAll(multiPolygons)
            return result
        }

    val bounds: BBox84
        get() {
            if (boundsStale) {
                // Node extents come from each node's center point: longitudes give minX/maxX and
                // latitudes give minY/maxY; e.g. centers (lon 10, lat 50) and (lon 12, lat 48)
                // give maxY 50, maxX 12, minY 48, minX 10, passed to set in that order.
                if (this.nodes.isNotEmpty()) {
                    var bounds_minX = java.lang.Double.POSITIVE_INFINITY
                    var bounds_maxX = java.lang.Double.NEGATIVE_INFINITY
                    var bounds_minY = java.lang.Double.POSITIVE_INFINITY
                    var bounds_maxY = java.lang.Double.NEGATIVE_INFINITY

                    for (node in nodes) {
                        val p = node.center
                        val x = p.longitude
                        val y = p.latitude
                        bounds_minX = Math.min(bounds_minX, x)
                        bounds_maxX = Math.max(bounds_maxX, x)
                        bounds_minY = Math.min(bounds_minY, y)
                        bounds_maxY = Math.max(bounds_maxY, y)
                    }
                    boundsBox.set(bounds_maxY, bounds_maxX, bounds_minY, bounds_minX)
                } else {
                    // With no nodes the box is reset to zeros, and the unions below grow it from
                    // there.
                    boundsBox.set(0.0, 0.0, 0.0, 0.0)
                }

                // The other kinds contribute whole bounding boxes rather than points; boxes for
                // otherObjects come from GdObjectUtils, and every other kind supplies its own
                // bbox.
                for (`object` in otherObjects) {
                    boundsBox.union(GdObjectUtils.getBoundingBox(`object`))
                }
                for (line in paths) {
                    boundsBox.union(line.bbox)
                }
                for (polygon in polygons) {
                    boundsBox.union(polygon.bbox)
                }
                for (mp in multiPolygons) {
                    boundsBox.union(mp.bbox)
                }
                boundsStale = false
            }
            return boundsBox
        }

    /**
     * Get an object from this collection with the given id
     *
     * @return the object, or null if there is no known object with this id
     */
    fun findById(id: Long): Overlay? {
        // Searches in the same order as allObjects and returns the first match, without building
        // the combined list.
        for (node in nodes) {
            if (node.id == id) {
                return node
            }
        }
        for (`object` in otherObjects) {
            if (`object`.id == id) {
                return `object`
            }
        }
        for (line in paths) {
            if (line.id == id) {
                return line
            }
        }
        for (polygon in polygons) {
            if (polygon.id == id) {
                return polygon
            }
        }
        for (mp in multiPolygons) {
            if (mp.id == id) {
                return mp
            }
        }
        return null
    }

    fun getDescription(ctx: Context): String {
        // Adds one pluralized count for each non-empty kind, joined by ", "; e.g. 3 nodes and 1
        // path give the nodes phrase for 3, then ", ", then the paths phrase for 1, and an empty
        // collection gives an empty string.
        val sb = StringBuilder()
        if (nodes.size > 0) {
            val point: String = ctx.resources.getQuantityString(
                R.plurals.feature_nodes, nodes.size,
                nodes.size
            )
            appendSeparated(sb, point, ", ")
        }
        if (otherObjects.size > 0) {
            appendSeparated(
                sb,
                ctx.resources.getQuantityString(
                    R.plurals.feature_other_objects, otherObjects.size,
                    otherObjects.size
                ), ", "
            )
        }
        if (paths.size > 0) {
            appendSeparated(
                sb,
                ctx.resources
                    .getQuantityString(
                        R.plurals.feature_paths, paths.size,
                        paths.size
                    ), ", "
            )
        }
        if (polygons.size > 0) {
            appendSeparated(
                sb,
                ctx.resources
                    .getQuantityString(
                        R.plurals.feature_polygons, polygons.size,
                        polygons.size
                    ), ", "
            )
        }
        if (multiPolygons.size > 0) {
            appendSeparated(
                sb, ctx.resources
                    .getQuantityString(
                        R.plurals.feature_multi_polygons, multiPolygons.size,
                        multiPolygons.size
                    ), ", "
            )
        }
        return sb.toString()
    }

    val isEmpty: Boolean
        get() = (nodes.isEmpty() && polygons.isEmpty() && paths.isEmpty() && multiPolygons.isEmpty())

    fun clear() {
        // Holds this collection's monitor while all five lists are emptied.
        synchronized(this) {
            nodes.clear()
            otherObjects.clear()
            paths.clear()
            polygons.clear()
            multiPolygons.clear()
        }
    }

    /**
     * Returns a representation of this FeatureCollection using the GeoJson standard.
     *
     * @return an object representing this FeatureCollection using the GeoJson standard
     * @throws JSONException if any [JSONException] occurred.
     */
    fun toGeoJson(): JSONObject {
        val ret = JSONObject()
        ret.put("type", "FeatureCollection")
        val features = JSONArray()
        // Produces one Feature per overlay in allObjects order; the geometry comes from the
        // overlay itself, and the properties key is left out entirely when toProperties returns
        // null.
        for (`object` in this.allObjects) {
            val feature = JSONObject()
            feature.put("type", "Feature")
            feature.put("geometry", `object`.toGeoJson())
            val properties: JSONObject? = `object`.toProperties()
            if (properties != null) {
                feature.put("properties", properties)
            }
            features.put(feature)
        }
        ret.put("features", features)
        return ret
    }
}
