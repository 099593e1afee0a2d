/*
 * The routes list is guarded by the instance lock in setRoutes and onDraw, so a redraw never sees
 * a half-replaced list. One Path and one FloatPoint are reused for every route drawn, so onDraw
 * allocates nothing per frame. The selected index is kept apart from the list and is not checked
 * against it.
 */
package routing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint

/**
 * Draws the alternative routes of a routing result; the selected one on top in the route colour,
 * the others in grey.
 */
class RouteAlternativesOverlay(ctx: Context) : MapLayer() {

    private val selectedPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(ctx, R.color.route_line)
        // The width is 4 density-independent pixels: on a screen of density 2.0 the line is 8 px
        // wide.
        strokeWidth = 4f * ctx.resources.displayMetrics.density
    }
    /**
     * Copies every setting of selectedPaint (stroke, round caps and joins, width), so only the
     * colour differs.
     */
    private val otherPaint = Paint(selectedPaint).apply { color = 0xff999999.toInt() }

    private val routes = ArrayList<List<AGeoPoint>>()
    private var selectedIndex = 0
    private val path = Path()
    private val point = FloatPoint()

    @Synchronized
    fun setRoutes(routes: List<List<AGeoPoint>>) {
        this.routes.clear()
        this.routes.addAll(routes)
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    @Synchronized
    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // When selectedIndex lies outside the list, every route is drawn grey here and getOrNull
        // below draws nothing on top.
        routes.forEachIndexed { i, route -> if (i != selectedIndex) drawRoute(c, mapView, route, matrix, otherPaint) }
        routes.getOrNull(selectedIndex)?.let { drawRoute(c, mapView, it, matrix, selectedPaint) }
    }

    private fun drawRoute(c: Canvas, mapView: TiledMapView, route: List<AGeoPoint>, matrix: Matrix?, paint: Paint) {
        // A route of fewer than two points has no segment and draws nothing.
        if (route.size < 2) return
        path.reset()
        route.forEachIndexed { i, gp ->
            projectPoint(mapView, gp, matrix, point)
            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        c.drawPath(path, paint)
    }
}
