/*
 * Keeps its own copy of a track's points and draws a filled dot for each point inside the visible
 * bounding box. Both methods are synchronized on the overlay, so a new point list never replaces
 * the old one while a draw is iterating it.
 */
package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

/**
 * Draws the single points of a track as dots.
 */
class TrackPointsOverlay(ctx: Context) : MapLayer() {

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(ctx, R.color.track_line)
    }
    /**
     * The radius is 3 dp, for example 9 px at density 3.
     */
    private val radius = 3f * ctx.resources.displayMetrics.density
    private val points = ArrayList<AGeoPoint>()
    private val point = FloatPoint()
    /**
     * viewBox and point are reused on every draw rather than allocated per frame.
     */
    private val viewBox = BBox84()

    @Synchronized
    fun setTrackPoints(points: List<AGeoPoint>) {
        // The list is copied, so later changes to the caller's list do not reach the overlay.
        this.points.clear()
        this.points.addAll(points)
    }

    @Synchronized
    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(viewBox)
        for (gp in points) {
            if (!viewBox.containsGeoPoint(gp)) continue
            projectPoint(mapView, gp, matrix, point)
            c.drawCircle(point.x, point.y, radius, paint)
        }
    }
}
