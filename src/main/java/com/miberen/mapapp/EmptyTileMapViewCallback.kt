/*
 * Gives empty bodies to eleven TileMapViewCallback methods, so a subclass overrides only the map,
 * gesture and heading events it needs. The four Boolean handlers return false, and the others
 * ignore their arguments.
 */
package com.miberen.mapapp

import android.view.MotionEvent
import app.map.tile.Projection

abstract class EmptyTileMapViewCallback : TileMapViewCallback {
    override fun onZoomLevelChanged(zoom: Int) {}
    override fun onProjectionChanged(newProjection: Projection) {}
    override fun onScroll(distanceX: Float, distanceY: Float): Boolean = false
    override fun onScale(scaleFactor: Float) {}
    override fun onRotate(angle: Float) {}
    override fun onDown(e: MotionEvent): Boolean = false
    override fun onLongPress(event: MotionEvent) {}
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false
    override fun onDoubleTap(e: MotionEvent): Boolean = false
    override fun onHeadingChanged(heading: Float) {}
    override fun onOverzoom(overzoomFactor: Float) {}
}
