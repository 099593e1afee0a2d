package app.geo.features

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import org.json.JSONObject

/**
 * Base of all map features; title, description and tags become the GeoJSON properties.
 */
abstract class Overlay(val id: Long) {
    var layer: FeatureCollection? = null
    var title: String? = null
        set(value) {
            field = value
            layer?.handleProperty(id, "title")
        }
    var description: String? = null
        set(value) {
            field = value
            layer?.handleProperty(id, "description")
        }
    var tags: HashMap<String, String>? = null
    var isVisible = false
    var isEnabled = true
    val isSelectable: Boolean = true
    abstract val center: AGeoPoint

    abstract fun toGeoJson(): JSONObject

    abstract fun draw(
        canvas: Canvas,
        mapView: TiledMapView,
        bbox: BBox84,
        obj: Any,
        highlight: Boolean = false,
        dc: DrawConfig? = null
    )

    abstract fun getTypeName(ctx: Context): String

    open fun hitTest(x: Float, y: Float): Boolean = false

    /** Keeps a style colour in the tags, so that the feature's GeoJSON properties carry it (simplestyle names, "#rrggbb"). */
    fun putStyleTag(key: String, color: Int) = putStyleTag(key, String.format("#%06x", color and 0xffffff))

    /** Keeps a style value (a width) in the tags, as [putStyleTag] does a colour. */
    fun putStyleTag(key: String, value: String) {
        (tags ?: HashMap<String, String>().also { tags = it })[key] = value
    }

    /** Called by the collection when a property of this object changed. */
    open fun handleProperty() {}

    /**
     * Tags are written after title and description, so a "title" or "description" tag replaces
     * them. Returns null, not an empty object, when nothing is set.
     */
    fun toProperties(): JSONObject? {
        val result = JSONObject()
        title?.let {
            result.put("title", it)
        }
        description?.let {
            result.put("description", it)
        }
        tags?.let {
            it.entries.forEach { entry ->
                result.put(entry.key, entry.value)
            }
        }
        return if (result.length() > 0) result else null
    }

    // falls back to a "name" tag when no title is set
    fun getName(): String? {
        title?.let {
            return it
        }
        tags?.let {
            if (it.isNotEmpty()) {
                // Matching ignores case and surrounding spaces, so " Name " matches; if several
                // keys match, HashMap order decides which wins.
                it.keys.forEach { key ->
                    if (key.trim().lowercase() == "name") {
                        return it[key]
                    }
                }
            }
        }
        return null
    }
}
