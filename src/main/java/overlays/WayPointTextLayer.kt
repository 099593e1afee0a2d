/*
 * On each draw, compares the visible box with the last requested box. When they differ, starts a
 * thread that queries up to 500 waypoints inside the box, replaces the list and refreshes the map.
 * Names are drawn centred at each waypoint's projected position, with a white stroke halo first
 * and black fill on top. wayPoints is shared between the loader thread and drawing and is guarded
 * by synchronized on the list.
 */
package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.db.WayPointRepository
import app.route.FloatPoint
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint

/**
 * Draws the names of the waypoints in the visible map area. The waypoints are loaded in the
 * background whenever the visible area changes; [cancel] stops a running load.
 */
class WayPointTextLayer(ctx: Context, textSize: Float) : MapLayer() {

    /**
     * The background query gets the application context rather than the passed context.
     */
    private val appContext = ctx.applicationContext
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        this.textSize = textSize
        textAlign = Paint.Align.CENTER
    }
    private val haloPaint = Paint(textPaint).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // The halo width is a fifth of the text size, so 40 px text gets an 8 px outline.
        strokeWidth = textSize / 5f
    }

    private val viewBox = BBox84()
    private val loadedBox = BBox84()
    private val point = FloatPoint()
    private val wayPoints = ArrayList<WayPoint>()
    private var loadThread: Thread? = null

    /**
     * The thread checks its interrupt flag only after the query returns, so a cancelled load
     * finishes its query but discards the result.
     */
    fun cancel() {
        loadThread?.interrupt()
        loadThread = null
    }

    private fun load(box: BBox84, mapView: TiledMapView) {
        cancel()
        // loadedBox is set before the query ends, so later draws of the same area do not start
        // another load.
        loadedBox.copyFrom(box)
        val nw = box.getNorthWest(AGeoPoint())
        val se = box.getSouthEast(AGeoPoint())
        // The argument order matches the placeholders: south and north latitudes, then west and
        // east longitudes.
        val args = arrayOf(se.latitude.toString(), nw.latitude.toString(), nw.longitude.toString(), se.longitude.toString())
        loadThread = Thread {
            val list = WayPointRepository.getOrCreate(appContext)
                .queryWayPoints("lat>=? AND lat<=? AND lon>=? AND lon<=?", args, null, "500")
            if (!Thread.currentThread().isInterrupted) {
                synchronized(wayPoints) {
                    wayPoints.clear()
                    wayPoints.addAll(list)
                }
                // The redraw this triggers sees an unchanged box, so it draws the new names
                // without loading again.
                mapView.refresh()
            }
        }.apply { start() }
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(viewBox)
        if (!viewBox.equalsBounds(loadedBox)) load(viewBox, mapView)
        synchronized(wayPoints) {
            for (wp in wayPoints) {
                // Fills the reused point, whose x and y then place the name.
                mapView.zoomAt(wp.getLatitude(), wp.getLongitude(), point, false)
                // The halo is drawn first so the black fill lies on top of it.
                c.drawText(wp.getName(), point.x, point.y, haloPaint)
                c.drawText(wp.getName(), point.x, point.y, textPaint)
            }
        }
    }
}
