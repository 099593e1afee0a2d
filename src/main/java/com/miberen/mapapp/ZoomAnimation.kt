package com.miberen.mapapp

import kotlin.math.floor
import kotlin.math.min

/**
 * Zooms the map from [startZoom] to [endZoom] over the animation's duration (the sibling of [CenterAnimation]);
 * the map view shows whole zoom levels, so each frame sets the level the interpolated zoom lies in.
 */
class ZoomAnimation(durationMs: Long, private val startZoom: Double, private val endZoom: Double) :
    MapAnimation(durationMs, endZoom, null) {

    override fun applyElapsed(elapsed: Long) {
        val mapSurface = mapSurface ?: return
        val progress = if (durationMs > 0) min(1f, elapsed.toFloat() / durationMs) else 1f
        val zoom = startZoom + (endZoom - startZoom) * interpolator.getInterpolation(progress)
        val level = floor(zoom).toInt()
        if (level != mapSurface.getZoomLevel() && mapSurface.isZoomLevelValid(level)) {
            mapSurface.setZoomLevel(level)
        }
    }
}
