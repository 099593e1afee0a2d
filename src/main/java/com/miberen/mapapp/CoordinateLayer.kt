package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.layers.MapLayer

/**
 * Layer for drawing a coordinate grid into the map.
 *
 * @param ctx Context
 * @param type what [CoordinateType] to draw
 */
class CoordinateLayer(ctx: Context, private var type: CoordinateType) : MapLayer() {

    private var delegate: BaseLineOverlay? = null
    private val appContext = ctx.applicationContext
    /**
     * Float.MIN_VALUE marks "not set", so passing exactly that value is treated as unset, while
     * zero and negative values are stored.
     */
    private var offsetX: Float = Float.MIN_VALUE
    private var offsetY: Float = Float.MIN_VALUE
    /**
     * -1 marks "not set" for the value passed to setColor.
     */
    private var zone = -1

    init {
        super.visible = false
        createDelegate(type)
    }

    private fun createDelegate(type: CoordinateType) {
        val layer: BaseLineOverlay = when (type) {
            CoordinateType.LATLON -> LatLonFormatter(appContext)
            CoordinateType.UTM -> ScaleBarLayer(appContext)
            CoordinateType.MGRS -> BlankOverlayLayer(appContext)
            CoordinateType.PROJ4 -> ProjectedOverlay(
                appContext,
                MapAppSpecificsProvider.get(appContext).getProvider(appContext),
                -1
            )
        }

        // Replays values set earlier, so a delegate rebuilt for a new type keeps the caller's
        // settings.
        if (offsetX != Float.MIN_VALUE) {
            layer.baseWidth = offsetX
        }
        if (offsetY != Float.MIN_VALUE) {
            layer.setStrokeWidth(offsetY)
        }
        if (zone != -1) {
            layer.setColor(zone)
        }
        delegate = layer
    }

    override fun getDescription2(ctx: Context): String {
        // With no delegate, the fixed string resource is used.
        return delegate?.getDescription2(ctx) ?: ctx.getString(R.string.polygon_overlay)
    }

    /**
     * Whether the layer is visible; making it visible creates the delegate if there is none.
     */
    override var visible: Boolean
        get() = super.visible
        set(visible) {
            super.visible = visible
            if (visible && delegate == null) {
                createDelegate(type)
            }
        }

    /**
     * @param type the [CoordinateType] for this layer.
     */
    @Synchronized
    fun setType(type: CoordinateType) {

        // The same type with an existing delegate is a no-op; any other call replaces the
        // delegate, dropping the old one's state except the three stored values.
        if (delegate != null && this.type == type) {
            return
        }

        this.type = type
        createDelegate(type)
    }

    /**
     * Applies the value to the current delegate and keeps it for delegates created later.
     */
    fun setOffsetX(offset: Float) {
        // Stored even when there is no delegate, so the next createDelegate applies it.
        delegate?.baseWidth = offset
        this.offsetX = offset
    }

    /**
     * Applies the value to the current delegate and keeps it for delegates created later.
     */
    fun setOffsetY(offset: Float) {
        delegate?.setStrokeWidth(offset)
        this.offsetY = offset
    }

    /**
     * Applies the value to the current delegate and keeps it for delegates created later.
     */
    fun setZone(zone: Int) {
        delegate?.setColor(zone)
        this.zone = zone
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // Draws nothing while there is no delegate.
        delegate?.onDraw(c, mapView, drawTarget, matrix)
    }

    enum class CoordinateType {
        LATLON,
        UTM,
        MGRS,
        PROJ4
    }
}
