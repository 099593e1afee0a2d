package com.miberen.mapapp

import android.content.Context
import android.location.Location
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.Orientation

/**
 * A simple layer to just show the current location.
 */
abstract class LocationLayer(ctx: Context) : MapLayer() {

    /**
     * Get the application context.
     */
    protected val appContext: Context = ctx.applicationContext

    /**
     * <code>True</code> if this layer is visible, <code>false</code> if invisible.
     * Show or hide the layer by setting it.
     */
    override var visible = true

    /**
     * <code>True</code> if the layer is active, <code>false</code> if not.
     */
    protected var active = true

    /**
     * This runs before any subclass initializer, so a subclass can still assign its own zIndex in
     * its init block and that value will take effect.
     */
    init {
        zIndex = 201
    }

    abstract fun setZoom(zoom: Int)

    abstract fun setRotation(rot: Float)

    /**
     * Update position.
     */
    abstract fun updateLocation(location: Location, orientation: Orientation?, trackingEnabled: Boolean)
}
