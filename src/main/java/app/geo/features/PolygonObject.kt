package app.geo.features

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import app.resources.LibResources
import app.route.FloatPoint
import app.route.GeoPoint
import app.route.GeoPointList
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple polygon class.
 */
class PolygonObject(
    id: Long,
    /** See [OverlayStyle] for details. */
    private val style: OverlayStyle,
) : Overlay(id), FillStyle {

    constructor(ctx: Context, id: Long) : this(id, StyleProvider(ctx))

    enum class Orientation {
        Clockwise, Counterclockwise
    }

    /**
     * The actual points.
     */
    val points = ArrayList<AGeoPoint>()

    /** Some optional holes within the polygon. */
    private val holes = ArrayList<GeoPointList>()

    private var currentRing: GeoPointList? = null

    /** The points in screen coordinates. */
    private val screenPoints = ArrayList<PointF>()

    /** Helper to store intermediate screen coordinates. */
    private val tmpScreenPoint = FloatPoint(0f, 0f)

    /** This will get expanded every time a point is added. */
    val bbox = BBox84()

    private var pointCount = 0

    private var signedArea = Double.NaN

    private var holePath: Path? = null

    private var cachedCenter: AGeoPoint? = null

    fun addPoint(lat: Double, lon: Double) {
        // While a hole is open, points go to that ring and leave the outer ring, bbox and
        // pointCount untouched.
        if (currentRing == null) {
            points.add(AGeoPoint(lat, lon))

            // The first point replaces whatever the box held; later points only widen it.
            if (pointCount == 0) bbox.set(lat, lon, lat, lon)
            else bbox.extendTo(lat, lon)

            ++pointCount
        } else {
            currentRing?.addCoords(lat, lon)
        }
    }

    fun addGeoPoint(geoPoint: GeoPoint) = addPoint(geoPoint.latitude, geoPoint.longitude)

    fun addPoints(plist: List<GeoPoint>) = plist.forEach { addGeoPoint(it) }

    /**
     * Check if the given point is inside or outside the polygon, using ray casting.
     *
     * @param lat The lat coordinate of the point to be tested.
     * @param lon The lon coordinate of the point to be tested.
     * @return TRUE if inside, else false.
     */
    fun containsLatLon(lat: Double, lon: Double): Boolean {
        // Tests only the outer ring against points outside the box first; holes are not consulted.
        if (!bbox.contains(lat, lon)) return false

        var i: Int
        var j: Int
        var result = false
        i = 0
        j = points.size - 1
        while (i < points.size) {
            val polyI = points[i]
            val polyJ = points[j]
            // The crossing test needs the two latitudes on opposite sides of lat, so the division
            // below never divides by zero.
            if (((polyJ.latitude > lat) != (polyI.latitude > lat)) &&
                lon < (polyJ.longitude - polyI.longitude) * (lat - polyI.latitude) / (polyJ.latitude - polyI.latitude) + polyI.longitude
            ) {
                result = !result
            }
            // j trails i, so each pass tests the edge from points[j] to points[i]; the first pass
            // closes the ring with the last-to-first edge.
            j = i++
        }
        return result
    }

    fun drawTo(canvas: Canvas, map: TiledMapView, bbox: BBox84, path: Path, isHit: Boolean, osOverride: OverlayStyle?) {
        if (isEnabled && points.isNotEmpty() && this.bbox.intersects(bbox)) {

            val os = osOverride ?: style

            val pcnt = points.size

            // The path is shared between overlays, so it is cleared before use.
            path.reset()
            var gp = points.first()
            map.zoomAt(gp.latitude, gp.longitude, tmpScreenPoint, true)
            path.moveTo(tmpScreenPoint.x, tmpScreenPoint.y)

            if (isSelectable) {
                screenPoints.clear()
                screenPoints.add(PointF(tmpScreenPoint.x, tmpScreenPoint.y))
            }

            for (i in 1 until pcnt) {
                gp = points[i]
                map.zoomAt(gp.latitude, gp.longitude, tmpScreenPoint, true)
                path.lineTo(tmpScreenPoint.x, tmpScreenPoint.y)
                if (isSelectable) {
                    screenPoints.add(PointF(tmpScreenPoint.x, tmpScreenPoint.y))
                }
            }
            path.close()

            // holes are decided by the polygon's own style, not the override
            if (style.cutHoles() && holes.isNotEmpty()) {
                val mpp = map.metersPerPixel
                for (h in holes) {
                    if (!h.bbox.intersects(bbox)) continue
                    // Holes whose box diagonal is not larger than one pixel's width in meters are
                    // skipped, since they would not show.
                    if (!(h.bbox.getDiagonal() > mpp)) continue

                    val hp = holePath
                    hp!!.reset()
                    for ((i, pt) in h.points.withIndex()) {
                        map.zoomAt(pt.latitude, pt.longitude, tmpScreenPoint, true)
                        if (i == 0) {
                            hp.moveTo(tmpScreenPoint.x, tmpScreenPoint.y)
                        } else {
                            hp.lineTo(tmpScreenPoint.x, tmpScreenPoint.y)
                        }
                    }
                    hp.close()

                    // Subtracting each hole from the outer path leaves it as a gap in both outline
                    // and fill.
                    path.op(hp, Path.Op.DIFFERENCE)
                }
            }

            // Outline is drawn first so the fill is painted over it.
            os.outlinePaint()?.also { canvas.drawPath(path, it) }
            canvas.drawPath(path, if (isHit) os.hitPaint() else os.mainPaint())
            // hitTest answers false unless the last draw marked the polygon visible.
            isVisible = true
        } else {
            isVisible = false
        }
    }

    fun finishHole() {
        currentRing?.also {
            // An empty ring is not stored and stays open, so later points still go into it.
            if (it.points.isNotEmpty()) {
                holes.add(it)
                currentRing = null
            }
        }
    }

    /**
     * Checks whether all points of the given polygon lie inside this polygon.
     *
     * @param polygon The polygon to test against.
     * @return TRUE if inside, else FALSE.
     */
    fun containsPolygon(polygon: PolygonObject): Boolean {
        for (point in polygon.points) {
            if (!containsLatLon(point.latitude, point.longitude)) return false
        }
        return true
    }

    /**
     * Return an orientation based on the signed area.
     *
     * @return Either Clockwise or Counterclockwise.
     */
    val orientation: Orientation
        get() {
            // Computed once on first access and kept afterwards.
            if (signedArea.isNaN()) {
                signedArea = 0.0
                val pcnt = points.size
                for (i in 0 until pcnt) {
                    val current = points[i]
                    val next = if (i < pcnt - 1) points[i + 1] else points.first()
                    // Sums twice the signed area with longitude as x and latitude as y. Example:
                    // lat/lon (0,0), (0,1), (1,1), (1,0) gives 0 + 1 + 1 + 0 = 2, so
                    // Counterclockwise.
                    signedArea += current.longitude * next.latitude - current.latitude * next.longitude
                }
            }

            // A zero area, including an empty polygon, reports Clockwise.
            return if (signedArea > 0.0) Orientation.Counterclockwise else Orientation.Clockwise
        }

    /** Start drawing another hole. */
    fun startHole() {
        // Any ring started earlier and not finished is dropped here.
        currentRing = GeoPointList()
        holePath = Path()
    }

    /**
     * Set a new alpha-value between 0.0 and 1.0 for the fill.
     *
     * @param alpha The new alpha between 0.0 and 1.0
     */
    override fun setFillAlpha(alpha: Float) {
        // 0.5 gives 127 because toInt truncates, so getFillAlpha then returns about 0.498.
        style.mainPaint().alpha = (alpha * 255f).toInt()
        putStyleTag("fill-opacity", alpha.toString())
    }

    /**
     * Set a new outline-color.
     *
     * @param color The new color.
     */
    override fun setOutlineColor(color: Int) {
        style.outlinePaint()?.color = color
    }

    /**
     * Set the fill color.
     *
     * @param color The new color.
     */
    override fun setFillColor(color: Int) {
        style.mainPaint().color = color
        putStyleTag("fill", color)
    }

    /**
     * Get the fills current alpha value.
     *
     * @return A float between 0 and 1.
     */
    override fun getFillAlpha(): Float {
        return style.mainPaint().alpha / 255f
    }

    /**
     * Set a new alpha-value between 0.0 to 1.0 for the outline.
     *
     * @param outlineAlpha The new alpha between 0.0 and 1.0
     */
    override fun setOutlineAlpha(outlineAlpha: Float) {
        style.outlinePaint()?.also {
            it.alpha = (outlineAlpha * 255f).toInt()
        }
    }

    /**
     * Get the current alpha-value for the outline.
     *
     * @return A float between 0 and 1.
     */
    override fun getOutlineAlpha(): Float {
        // Without an outline paint the outline counts as fully opaque.
        return style.outlinePaint()?.alpha?.toFloat()?.div(255f) ?: 1f
    }

    /**
     * Do a hit test to see if the given point is inside the polygon.
     *
     * @param x The x screen coordinate.
     * @param y The y screen coordinate.
     * @return TRUE for hit, else FALSE.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        // screenPoints is filled only while selectable and visible during drawTo; a count that
        // differs from points means the cache is stale, so the hit is refused.
        if (!isVisible || !isSelectable || screenPoints.isEmpty() || screenPoints.size != points.size) return false
        var i: Int
        var j: Int
        var result = false
        i = 0
        j = screenPoints.size - 1
        while (i < screenPoints.size) {
            if ((screenPoints[i].y > y != screenPoints[j].y > y) &&
                x < (screenPoints[j].x - screenPoints[i].x) * (y - screenPoints[i].y) / (screenPoints[j].y - screenPoints[i].y) + screenPoints[i].x
            ) {
                result = !result
            }
            j = i++
        }
        return result
    }

    /**
     * Use [drawTo] to draw the polygon.
     *
     * @param canvas The canvas to draw onto.
     * @param map The map view to get the screen coordinates.
     * @param bbox The map's bounding box in WGS84 coordinates.
     * @param tmp The reusable path to draw with.
     * @param isHit TRUE if possibly in a hit state right now, else FALSE.
     * @param overrideStyle If an override style is used here.
     */
    override fun draw(canvas: Canvas, map: TiledMapView, bbox: BBox84, tmp: Any, isHit: Boolean, overrideStyle: DrawConfig?) {
        // tmp must be a Path; anything else throws ClassCastException.
        drawTo(canvas, map, bbox, tmp as Path, isHit, overrideStyle)
    }

    override fun toGeoJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "Polygon")

        val coordinates = JSONArray()
        val lineRing = JSONArray()

        points.forEach {
            val coord = JSONArray()
            // GeoJSON positions are longitude first, then latitude.
            coord.put(it.longitude)
            coord.put(it.latitude)
            lineRing.put(coord)
        }
        coordinates.put(lineRing)

        // The exterior ring comes first; each finished hole follows as an interior ring, and an
        // unfinished ring is not written.
        holes.forEach { h ->
            val holeRing = JSONArray()
            h.points.forEach {
                val coord = JSONArray()
                coord.put(it.longitude)
                coord.put(it.latitude)
                holeRing.put(coord)
            }
            coordinates.put(holeRing)
        }

        json.put("coordinates", coordinates)

        return json
    }

    override fun getTypeName(ctx: Context): String = ctx.getString(LibResources.StringRes.polygon)

    override val center: AGeoPoint
        get() {
            var center = cachedCenter
            if (center == null) {
                // Derived from the bounding box on first access and then reused.
                center = bbox.getCenter()
                cachedCenter = center
            }
            return center
        }

    override fun setStrokeWidth(strokeWidth: Float) {
        // The paint gets the width times the style's scale, while the tag keeps the unscaled
        // value.
        style.mainPaint().strokeWidth = strokeWidth * style.strokeScale()
        putStyleTag("stroke-width", strokeWidth.toString())
    }

    override fun toString(): String {
        val builder = StringBuilder("Polygon: Orientation ")
        when (orientation) {
            Orientation.Clockwise -> builder.append("Clockwise")
            Orientation.Counterclockwise -> builder.append("Counterclockwise")
        }
        return builder.toString()
    }

}
