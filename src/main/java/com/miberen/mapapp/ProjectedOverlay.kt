/*
 * Overlay on top of BaseLineOverlay that holds a projection registry and a zoom level; its own
 * onDraw adds no drawing.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.layers.MapLayer

class ProjectedOverlay(ctx: Context, private val projectionRegistry: EpsgProjections, private var zoom: Int) : BaseLineOverlay(ctx) {

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
    }
}
