package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import config.DrawConfig
import app.route.FloatPoint
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint

/**
 * Generic class for map layers.
 */
abstract class MapLayer {

    enum class DrawTarget {
        MapView,

        Spot
    }

    enum class RenderState {
        Drawn,

        Rendered,

        RenderedAndDrawn
    }

    /**
     * One buffer is reused by every transformPoint call on this layer, so concurrent calls would
     * overwrite each other's coordinates.
     */
    private val pointBuffer = FloatArray(2)

    var zIndex: Int = -1

    var filter: DrawConfig? = null

    open var visible: Boolean = true

    /**
     * Reads through the open visible property, so overrides of visible are reflected here too.
     */
    val isVisible: Boolean
        get() = visible

    var state: RenderState = RenderState.Drawn

    /**
     * Example: base key "route" gives "route_visible".
     */
    private fun visibilityKey(bKey: String): String {
        return makeKey(bKey, "visible")
    }

    /**
     * Transform the given point with the given matrix.
     *
     * @param point The point to transform
     * @param matrix The transformation matrix
     * @return The transformed point.
     */
    private fun transformPoint(point: FloatPoint, matrix: Matrix?) : FloatPoint {
        // With a null matrix the point is returned untouched. Otherwise it is mutated in place and
        // the same instance is returned.
        matrix?.let {
            pointBuffer[0] = point.x
            pointBuffer[1] = point.y
            it.mapPoints(pointBuffer)

            point.x = pointBuffer[0]
            point.y = pointBuffer[1]
        }
        return point
    }

    /**
     * Makes a key for the given base key and the variable part.
     *
     * @param bKey The base key.
     * @param vKey The variable part of the key.
     * @return A key for the given base key and the variable part
     */
    protected fun makeKey(bKey: String, vKey: String): String {
        return "${bKey}_$vKey"
    }

    open fun onAttach() {

    }

    /**
     * Draw the layer on the given canvas.
     *
     * @param c The canvas to draw on.
     * @param mapView The [com.miberen.mapapp.TiledMapView] the layer was added to.
     * @param drawTarget The draw-target
     * @param matrix The [Matrix] to use for transformation. This is optional.
     */
    fun draw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // Hidden layers never consult the filter. A filter that refuses skips onDraw for this
        // frame only.
        if (visible) {
            filter?.let {
                if (!it.shouldDraw(mapView)) {
                    return
                }
            }

            onDraw(c, mapView, drawTarget, matrix)
        }
    }

    /**
     * Override to provide an optional second line of text.
     *
     * @param ctx Context
     * @return Optional second line of text.
     */
    open fun getDescription2(ctx: Context): String? {
        return null
    }

    /**
     * Draws onto the given canvas; does nothing by default.
     *
     * @param c Canvas
     */
    open fun drawOverlay(c: Canvas) {

    }

    /**
     * Should be overridden to do the actual drawing/rendering.
     *
     * @param c The canvas to draw on.
     * @param mapView The [com.miberen.mapapp.TiledMapView] the layer was added to.
     * @param drawTarget The draw-target
     * @param matrix The [Matrix] to use for transformation. This is optional.
     */
    abstract fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?)

    /**
     * Should restore the state.
     *
     * To avoid collisions with other [MapLayer]s, [MapLayer] implementations should use unique keys.
     *
     * @param ctx Context.
     * @param savedInstanceState The [android.os.Bundle] to restore the state from.
     * @param key A unique key per [MapLayer]-implementation
     */
    open fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        // Bundle.getBoolean returns false for a missing key, so restoring from a bundle without
        // this entry hides the layer.
        visible = savedInstanceState.getBoolean(visibilityKey(key))
    }

    /**
     * Save the state.
     *
     * To avoid collisions with other [MapLayer]s, [MapLayer] implementations should use unique keys.
     *
     * @param outState The [Bundle] to save the state to.
     * @param key A unique key per [MapLayer]-implementation
     */
    open fun saveState(outState: Bundle, key: String) {
        // Subclasses that override this without calling super do not write the visibility entry.
        outState.putBoolean(visibilityKey(key), visible)
    }

    /**
     * Projects [gp] to screen coordinates into [reuse] and transforms them with [matrix] if given.
     */
    protected fun projectPoint(mapView: TiledMapView, gp: AGeoPoint, matrix: Matrix?, reuse: FloatPoint) {
        // reuse is overwritten with the projected point and then transformed, so callers can avoid
        // allocating per point.
        mapView.zoomAt(gp.latitude, gp.longitude, reuse, false)
        transformPoint(reuse, matrix)
    }

}
