/*
 * Draws one waypoint icon at markedPoint when it is set, and draws nothing otherwise. Each draw
 * projects the point through the map view into a reused screen point and scales the icon by
 * markerScale. The point is saved and restored as a Parcelable under a key combining the caller's
 * key with "markedLoc".
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import app.route.FloatPoint
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.model.AGeoPoint

/**
 * Simple MapLayer for drawing a single marker at a specific location.
 */
class WaypointLayer(ctx: Context) : MapLayer() {

    companion object {

        private const val MARKED_LOC_KEY = "markedLoc"
    }

    var markerScale = 1f

    var markedPoint: AGeoPoint? = null

    /**
     * The icon is fetched once at construction, and the !! throws if the factory returns null.
     */
    private val markerIcon = WaypointIconFactory(ctx).getIcon(WaypointIconFactory.TrackIconType.WAYPOINT_ORANGE)!!

    private val screenPoint = FloatPoint()

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        markedPoint?.let {
            mapView.projectPoint(it, screenPoint)
            markerIcon.draw(canvas, screenPoint, markerScale, true)
        }
    }

    /**
     * When the key is absent, the current markedPoint is left unchanged.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val key1 = makeKey(key, MARKED_LOC_KEY)
        if (savedInstanceState.containsKey(key1)) {
            markedPoint = savedInstanceState.getParcelable(key1)
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // Writes nothing when no point is marked.
        markedPoint ?: return

        outState.putParcelable(makeKey(key, MARKED_LOC_KEY), markedPoint)
    }
}
