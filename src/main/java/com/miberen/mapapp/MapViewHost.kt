package com.miberen.mapapp

import android.view.MotionEvent
import app.map.layers.SearchResultsOverlay

/**
 * Reaches the overlays of a map screen for [MapActionController]: the layers that take taps, by name.
 */
object MapViewHost {

    fun getOverlayManager(activity: TileMapActivity): Layers? = Layers(activity.orCreateMapoverlayManager)

    class Layers(private val om: MapOverlayManager) {
        val waypointLocationOverlay get() = om.getWaypointLocationOverlay()
        val waypointOverlay get() = om.getWaypointOverlay()
        val trackOverlay get() = om.getTrackOverlay()
        val routeOverlay get() = om.getRouteOverlay()
        val compassOverlay get() = om.getCompassOverlay()
        val bboxOverlay get() = om.getBboxOverlay()
        fun isOverlayActive(type: Int) = om.isOverlayActive(type)
        fun getOverlay(type: Int) = om.getOverlay(type)
    }
}

/** Search results are picked from the result list, not on the map. */
fun SearchResultsOverlay.onTouchEvent(e: MotionEvent): Boolean = false

/** The map view asks for tiles it lacks again on its next draw, so a layer needs no reload of its own. */
fun TiledMapLayer.reload() = Unit
