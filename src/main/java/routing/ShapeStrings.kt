package routing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.navigation.NavigationUpdateInfo

/**
 * The route navigation overlay: while navigating, draws the position on the route and the line
 * from it to the destination, as given by the last [NavigationUpdateInfo].
 */
class ShapeStrings(ctx: Context) : MapLayer() {

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = defaultColor(ctx)
    }
    private val dotPaint = Paint(paint).apply { style = Paint.Style.FILL }

    private val from = FloatPoint()
    private val to = FloatPoint()

    @Volatile
    private var navInfo: NavigationUpdateInfo? = null

    fun setColor(color: Int) {
        paint.color = color
        dotPaint.color = color
    }

    fun setLineWidth(width: Float) {
        paint.strokeWidth = width
    }

    fun updateNavInfo(info: NavigationUpdateInfo) {
        navInfo = info
    }

    @Volatile
    private var route: navigation.NavigableRoute? = null
    private val path = android.graphics.Path()

    /** The route drawn as a line in the navigation style (the style page's preview). */
    fun setRoute(route: navigation.NavigableRoute?) {
        this.route = route
    }

    /** The route's points where they were last drawn on the screen (x, y pairs), for [onTouch]. */
    @Volatile
    private var drawnPoints = FloatArray(0)

    /** The route a tap on its line picked (the route POI sheet shows it). */
    var selectedRoute: navigation.NavigableRoute? = null
        private set

    /** Whether [e] hits the drawn route line (within a finger's width); the hit route becomes [selectedRoute]. */
    fun onTouch(e: android.view.MotionEvent): Boolean {
        val pts = drawnPoints
        val tolerance = maxOf(paint.strokeWidth, 24f)
        for (i in 0 until pts.size / 2 - 1) {
            val ax = pts[2 * i]; val ay = pts[2 * i + 1]; val bx = pts[2 * i + 2]; val by = pts[2 * i + 3]
            val len2 = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
            val t = if (len2 == 0f) 0f else (((e.x - ax) * (bx - ax) + (e.y - ay) * (by - ay)) / len2).coerceIn(0f, 1f)
            if (Math.hypot((ax + t * (bx - ax) - e.x).toDouble(), (ay + t * (by - ay) - e.y).toDouble()) <= tolerance) {
                selectedRoute = route
                return true
            }
        }
        selectedRoute = null
        return false
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        route?.let { r ->
            path.reset()
            val pts = FloatArray(r.routePoints.size * 2)
            r.routePoints.forEachIndexed { i, p ->
                projectPoint(mapView, com.miberen.mapapp.model.AGeoPoint(p.latitude, p.longitude), matrix, from)
                if (i == 0) path.moveTo(from.x, from.y) else path.lineTo(from.x, from.y)
                pts[2 * i] = from.x; pts[2 * i + 1] = from.y
            }
            if (drawTarget == DrawTarget.MapView) drawnPoints = pts
            c.drawPath(path, paint)
        }
        val info = navInfo ?: return
        if (!info.active) return
        projectPoint(mapView, info.location, matrix, from)
        info.destination?.let {
            projectPoint(mapView, it, matrix, to)
            c.drawLine(from.x, from.y, to.x, to.y, paint)
        }
        c.drawCircle(from.x, from.y, paint.strokeWidth * 1.5f, dotPaint)
    }

    companion object {
        fun defaultColor(ctx: Context): Int = ContextCompat.getColor(ctx, R.color.route_line)
    }
}
