/*
 * Base for operations that place a point on a path as a MapState; prepareReuse stamps and enables
 * a reused state.
 */
package app.util

abstract class BasePathOp {
    var enabled = false
    var active = false

    var state: DistanceInterpolator.AltitudeProvider? = null

    protected fun prepareReuse(reuse: MapState, ts: Long) {
        reuse.timestamp = ts
        reuse.enabled = true
    }

    abstract fun getPointOnPath(point: Any, reuse: MapState? = null): MapState
}
