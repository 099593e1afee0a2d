package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.miberen.mapapp.layers.CompassLayer
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.MyLocationLayer
import com.miberen.mapapp.layers.ScaleBarLayer

/**
 * Abstract class to handle an overlay view that can be used as a 'spot view' in the UI.
 */
abstract class SpotOverlay(ctx: Context, spotView: ImageView?) : MapLayer() {

    private var spotViewVisible: Boolean = false
    var context: Context = ctx
    private var spotView: ImageView? = spotView
    private val spotWidth: Int = ctx.resources.getDimensionPixelSize(R.dimen.map_spot_icon_height)
    /**
     * The spot is square, and both sides come from map_spot_icon_height.
     */
    private val spotHeight: Int = spotWidth
    private var bitmap: Bitmap? = null

    /**
     * Attaching drops any earlier bitmap; drawSpot creates a new one the next time it runs.
     */
    override fun onAttach() {
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
                bitmap = null
            }
        }
    }

    /**
     * Change the visibility of this layer's view.
     */
    fun setVisible2(visible: Boolean) {
        // Without a bound view, neither the flag nor any visibility changes.
        spotView?.let {
            spotViewVisible = visible
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Draw the overlay onto the bitmap which gets shown in the spot view.
     */
    fun drawSpot(mapView: TiledMapView, x: Int, y: Int) {
        spotView?.let {
            // The bitmap is created once and then reused for each draw, until the next attach.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(spotWidth, spotHeight, Bitmap.Config.ARGB_8888)
            }
            bitmap?.let { b ->
                val baseScale = mapView.baseScale
                // The map is drawn at its base scale, skipping the location, scale bar and compass
                // layers.
                mapView.drawOnBitmap(b, x, y, baseScale, excludedLayerClasses)
                it.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Replace the view in which the spot bitmap is shown.
     */
    fun bindSpotView(spotView: ImageView) {
        // Binding a view does not redraw it or apply the stored visibility.
        this.spotView = spotView
    }

    companion object {

        /**
         * We do not need to render a few special layers onto the spot bitmap.
         */
        private val excludedLayerClasses = listOf<Class<*>>(
            MyLocationLayer::class.java,
            ScaleBarLayer::class.java,
            CompassLayer::class.java
        )
    }
}
