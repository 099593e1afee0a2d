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

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        route?.let { r ->
            path.reset()
            r.routePoints.forEachIndexed { i, p ->
                projectPoint(mapView, com.miberen.mapapp.model.AGeoPoint(p.latitude, p.longitude), matrix, from)
                if (i == 0) path.moveTo(from.x, from.y) else path.lineTo(from.x, from.y)
            }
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
