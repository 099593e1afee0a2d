/*
 * Turns GeoJSON into a FeatureCollection of map overlays. read loads the whole stream into a
 * string. parseString turns that string into a JSONObject. parseObject then resets the id counter,
 * picks a coordinate converter from the optional "crs" member, and parses either every feature of
 * a FeatureCollection or one bare geometry. Every coordinate is converted into one reused point
 * object. Feature properties become tags: title and description move into overlay fields, and
 * simplestyle keys set colours, widths and opacities.
 */
package R

import android.content.Context
import android.graphics.Color
import app.geo.features.FeatureCollection
import app.geo.features.FillStyle
import app.geo.features.GdObjectType
import app.geo.features.GdObjectUtils
import app.geo.features.MarkerStyle
import app.geo.features.MultiPolygonOverlay
import app.geo.features.Overlay
import app.geo.features.OverlayStyle
import app.geo.features.Paintable
import app.geo.features.PointOverlay
import app.geo.features.PolygonObject
import app.geo.features.PolylineOverlay
import app.geo.features.StyleProvider
import app.kml.ImportCallback
import app.util.AppLog
import app.util.optJsonArray
import app.util.optJsonObject
import app.util.optStringOrNull
import com.miberen.mapapp.CrsFactory
import com.miberen.mapapp.PointConverter
import com.miberen.mapapp.Wgs84Projection
import com.miberen.mapapp.model.AGeoPoint
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * When no converter is passed, WGS84 is set here, but parseObject replaces the converter on each
 * parse with the one taken from the document.
 */
class GeoJsonReader(ctx: Context, private var projection: PointConverter? = null) : UriLoader() {

    /**
     * Holds the crs name of the last document that had one; a document without "crs" leaves the
     * earlier value in place.
     */
    var crsName: String? = null
        private set

    /**
     * Handed to every MultiPolygonOverlay through setMerging.
     */
    private var filled = false
    /**
     * One style source shared by every PolygonObject this reader builds.
     */
    private var styleProvider: OverlayStyle = StyleProvider(ctx)

    /**
     * Target of every projection.convert call, so the same point object is overwritten for each
     * coordinate instead of allocating one per vertex.
     */
    private val scratchPoint = AGeoPoint()

    init {
        if (projection == null) {
            projection = Wgs84Projection()
        }
    }

    @Throws(JSONException::class)
    private fun parseCrs(json: JSONObject): PointConverter? {
        // Expects {"crs":{"properties":{"name":...}}}; a crs object missing properties or name
        // makes getJSONObject or getString throw JSONException, while no crs at all means WGS84. A
        // null from CrsFactory is turned into an error by parseObject.
        val crs = json.optJsonObject("crs")
        if (crs != null) {
            val props = crs.getJSONObject("properties")
            if (props != null) {
                val name = props.getString("name")
                crsName = name
                AppLog.logDebug("crsName: $name")
                return CrsFactory.createCrs(name)
            }
        }
        return Wgs84Projection()
    }

    @Throws(JSONException::class)
    private fun parseGeometry(
        context: Context, json: JSONObject, id: Long? = null
    ): Overlay? {
        // A feature's own id is kept, otherwise the counter supplies one; after ids 1 and 2 were
        // handed out, the next id-less geometry gets 3.
        val curId = id ?: nextId++
        when (json.getString("type")) {
            "Point" -> {
                val coords = json.getJSONArray("coordinates")
                // Only the first two positions are read as x and y, so a third altitude value is
                // ignored.
                val x = coords.getDouble(0)
                val y = coords.getDouble(1)
                projection!!.convert(x, y, scratchPoint)
                stats.pointCount++
                return PointOverlay(context, curId, scratchPoint)
            }

            "LineString" -> {
                val coords = json.getJSONArray("coordinates")
                // An empty coordinate array yields no overlay, so the caller adds nothing for this
                // feature.
                if (coords.length() <= 0) {
                    return null
                }
                val lo = PolylineOverlay(context, curId)
                for (i in 0 until coords.length()) {
                    val coord = coords.getJSONArray(i)
                    val x = coord.getDouble(0)
                    val y = coord.getDouble(1)
                    // Vertices whose convert call returns false are left out of the line, but
                    // lineVertexCount still adds every input position.
                    val addPoint = projection!!.convert(x, y, scratchPoint)
                    if (addPoint) {
                        lo.addPoint(scratchPoint)
                    }
                }
                stats.lineCount++
                stats.lineVertexCount += coords.length()

                return lo
            }

            "Polygon" -> {
                val coords = json.getJSONArray("coordinates")
                val len = coords.length()
                val po = PolygonObject(curId, styleProvider)
                // pathCount gets the ring count plus each ring's position count: an outline of 5
                // positions with one hole of 5 adds 2 + 5 + 5 = 12.
                stats.polygonCount++
                stats.pathCount += len
                // Ring 0 is the outer boundary; each later ring is wrapped in startHole and
                // finishHole so its points form a hole.
                for (numRing in 0 until len) {
                    // every ring after the first one is a hole
                    if (numRing > 0) po.startHole()

                    val points = coords.getJSONArray(numRing)
                    val pointsLen = points?.length() ?: 0
                    stats.pathCount += pointsLen

                    for (numPoint in 0 until pointsLen) {
                        val coord = points.getJSONArray(numPoint)
                        val x = coord.getDouble(0)
                        val y = coord.getDouble(1)
                        val addPoint = projection!!.convert(x, y, scratchPoint)
                        if (addPoint) {
                            po.addGeoPoint(scratchPoint)
                        }
                    }
                    if (numRing > 0) po.finishHole()
                }
                return po
            }

            "MultiPolygon" -> {
                // Each part takes its own id from the counter after the multipolygon's: with
                // nextId at 1 the multipolygon gets 1 and two parts get 2 and 3, while a feature
                // id of 10 leaves the parts 1 and 2.
                val mpo = MultiPolygonOverlay(curId)
                mpo.setMerging(filled)
                val polygons = json.optJsonArray("coordinates")
                // Missing coordinates are only logged; control then falls out of the when and the
                // method returns null.
                if (polygons == null) {
                    AppLog.logDebug("The multipoly $curId has no coords !!")
                } else {
                    stats.multiPolygonCount++
                    val polys = polygons.length()
                    stats.polygonCount++
                    for (numPoly in 0 until polys) {
                        val po = PolygonObject(nextId++, styleProvider)
                        val points = polygons.getJSONArray(numPoly)
                        val pointArrays = points.length()
                        stats.pathCount += pointArrays
                        for (numRing in 0 until pointArrays) {
                            if (numRing > 0) po.startHole()

                            val pointList = points.getJSONArray(numRing)
                            stats.pathCount += pointList.length()
                            for (numPoint in 0 until pointList.length()) {
                                val coord = pointList.getJSONArray(numPoint)
                                val x = coord.getDouble(0)
                                val y = coord.getDouble(1)
                                val addPoint = projection!!.convert(x, y, scratchPoint)
                                if (addPoint) {
                                    po.addGeoPoint(scratchPoint)
                                }
                            }
                            if (numRing > 0) po.finishHole()
                        }
                        mpo.addPolygon(po)
                    }
                    return mpo
                }
            }
        }
        // Types with no branch above, such as MultiPoint, MultiLineString or GeometryCollection,
        // give null.
        return null
    }

    override fun read(
        ctx: Context, stream: InputStream?, types: List<GdObjectType>?, callback: ImportCallback?
    ): FeatureCollection? {
        // A null stream gives null, as does a JSONException, which is logged; other exceptions,
        // such as the unsupported-crs check, propagate.
        if (stream == null) {
            return null
        }
        var s: String? = null
        // The whole stream is read into memory with InputStreamReader's default charset before any
        // parsing starts.
        BufferedReader(InputStreamReader(stream)).use {
            s = it.readText()
        }
        try {
            return parseString(ctx, s!!, types)
        } catch (je: JSONException) {
            AppLog.logError(je)
        }
        return null
    }

    /**
     * Parses a string containing GeoJSON and converts that into a [FeatureCollection].
     *
     * @param ctx The context.
     * @param geoJsonString The string with the GeoJSON.
     * @param types The list of types to ignore while parsing.
     * @param callback Optional import callback.
     *
     */
    fun parseString(
        ctx: Context,
        geoJsonString: String,
        types: List<GdObjectType>? = null,
        callback: ImportCallback? = null,
    ): FeatureCollection {
        // The JSONObject constructor throws JSONException when the text is not valid JSON.
        return parseObject(ctx, JSONObject(geoJsonString), types, callback)
    }

    /**
     * Parses the GeoJSON object and converts that into a [FeatureCollection].
     *
     * @param ctx The context.
     * @param geoJson The [JSONObject] containing the GeoJSON data.
     * @param types The list of types to ignore while parsing.
     * @param callback Optional import callback.
     *
     */
    @Throws(JSONException::class)
    fun parseObject(
        ctx: Context, geoJson: JSONObject,
        types: List<GdObjectType>?, callback: ImportCallback?
    ): FeatureCollection {
        // Ids restart at 1 on every document, so two parses by one reader hand out the same id
        // values.
        nextId = 1
        val proj = parseCrs(geoJson)
        // Throws IllegalStateException naming the crs when CrsFactory could not build a converter.
        check(proj != null) { "Unsupported crs $crsName" }
        projection = proj
        // Any other top-level type goes to parseGeometry; a lone Feature object matches no
        // geometry type there and yields an empty collection.
        if (geoJson.getString("type") == "FeatureCollection") {
            return parseFeatureCollection(ctx, geoJson, types)
        }
        return FeatureCollection().apply {
            parseGeometry(ctx, geoJson)?.also { addObject(it) }
        }
    }

    private var nextId = 1L

    /**
     * Accumulates over every parse by this reader, since parseObject resets only nextId.
     */
    private val stats = FeatureStats()

    @Throws(JSONException::class)
    private fun parseFeatureCollection(
        ctx: Context, obj: JSONObject,
        types: List<GdObjectType>?
    ): FeatureCollection {
        val fc = FeatureCollection()

        // A FeatureCollection without a "features" array throws JSONException.
        val features = obj.getJSONArray("features")
        val numFeatures = features.length()
        for (numFeature in 0 until numFeatures) {
            val feature = features.getJSONObject(numFeature)
            val props = if (feature.has("properties")) {
                feature.getJSONObject("properties")
            } else {
                null
            }

            val tags: HashMap<String, String>?
            if (props != null) {
                tags = hashMapOf()
                props.keys().forEach { entry ->
                    val value = props.optStringOrNull(entry)
                    // Values for which optStringOrNull gives null, and the text "null" in any
                    // letter case, are left out, so tags hold only usable strings.
                    if (value != null && value.lowercase() != "null") {
                        tags[entry] = value
                    }
                }
            } else {
                tags = null
            }
            // Features without a geometry object are skipped together with their properties.
            val geometry = feature.optJSONObject("geometry") ?: continue
            // An id that getLong cannot read, such as a non-numeric string, becomes null so the
            // counter supplies one.
            val id = if (feature.has("id")) runCatching { feature.getLong("id") }.getOrNull() else null
            val o = parseGeometry(ctx, geometry, id)
            if (o != null) {
                if (tags != null) {
                    // Title and description move into overlay fields and are removed from the tags
                    // so they are not stored twice.
                    val title = tags["title"]
                    if (title != null) {
                        o.title = title
                        tags.remove("title")
                    }
                    val desc = tags["description"]
                    if (desc != null) {
                        o.description = desc
                        tags.remove("description")
                    }
                }

                // apply type filter if given
                val objType = GdObjectUtils.getType(o)
                // types lists types to exclude: an object is kept when no list is given or when
                // its type is not in the list, and only kept objects get tags and style.
                if (types == null || !types.contains(objType)) {
                    fc.addObject(o)
                    o.tags = tags
                    tags?.let { applyStyle(o, it) }
                }
            }
        }
        return fc
    }

    /** Draws [o] in the style its properties keep (simplestyle names, as the style editor stores them). */
    private fun applyStyle(o: Overlay, tags: Map<String, String>) {
        // Color.parseColor reads values such as "#ff0000"; unparsable strings give null and that
        // key is skipped.
        fun color(key: String) = tags[key]?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        // The stroke colour is tried on a Paintable first, with a FillStyle's outline colour as
        // the alternative; stroke-width below follows the same order.
        color("stroke")?.let { (o as? Paintable)?.setColor2(it) ?: (o as? FillStyle)?.setOutlineColor(it) }
        color("fill")?.let { (o as? FillStyle)?.setFillColor(it) }
        color("marker-color")?.let { (o as? MarkerStyle)?.setColor3(it) }
        tags["stroke-width"]?.toFloatOrNull()?.let { (o as? Paintable)?.setStrokeWidth(it) ?: (o as? FillStyle)?.setStrokeWidth(it) }
        // the opacities after the colours, whose own alpha they replace
        tags["stroke-opacity"]?.toFloatOrNull()?.let { (o as? Paintable)?.alpha2 = it; (o as? FillStyle)?.setOutlineAlpha(it) }
        // Opacities are passed through as parsed floats; simplestyle values run from 0 to 1, so
        // "0.5" gives 0.5f.
        tags["fill-opacity"]?.toFloatOrNull()?.let { (o as? FillStyle)?.setFillAlpha(it) }
    }
}
