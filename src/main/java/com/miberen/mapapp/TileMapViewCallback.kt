package com.miberen.mapapp

import android.view.MotionEvent
import app.map.tile.Projection

/**
 * Interface for callback events from the map view.
 */
interface TileMapViewCallback {

    fun onMapViewReady(view: TiledMapView)

    /**
     * Called whenever the projection of the view changes.
     */
    fun onProjectionChanged(newProjection: Projection)

    fun onZoomLevelChanged(newZoomLevel: Int)

    fun onScroll(x: Float, y: Float): Boolean

    fun onLongPress(event: MotionEvent)

    fun onDoubleTap(e: MotionEvent): Boolean

    fun onHeadingChanged(heading: Float)

    fun onOverzoom(overzoomFactor: Float)

    fun onSingleTapConfirmed(e: MotionEvent): Boolean

    /**
     * Only onScale, onRotate and onDown have default bodies; every other callback must be
     * implemented.
     */
    fun onScale(scaleFactor: Float) {}

    fun onRotate(angle: Float) {}

    /**
     * By default the down event is reported as not handled.
     */
    fun onDown(e: MotionEvent): Boolean = false

}
