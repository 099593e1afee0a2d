/*
 * Supplies an overlay layer that draws nothing: onDraw leaves the canvas untouched, and
 * getDescription2 returns the localized blank_overlay string as its description.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.layers.MapLayer

class BlankOverlayLayer(ctx: Context) : BaseLineOverlay(ctx) {

    override fun onDraw(
        c: Canvas,
        mapView: TiledMapView,
        drawTarget: MapLayer.DrawTarget,
        matrix: Matrix?
    ) {
        // Intentional Noop.
    }

    override fun getDescription2(ctx: Context): String? {
        return ctx.getString(R.string.blank_overlay)
    }
}
