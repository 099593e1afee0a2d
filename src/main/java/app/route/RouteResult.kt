/*
 * Bundles a computed route: its info, bounds, settle points and optional via and POI lists.
 */
package app.route

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.RouteInstruction

class RouteResult(
    var routeInfo: RouteInfo,

    val bBox: BBox84,

    val routeSettlePoints: List<GeoPoint>,

    private val viaPoints: List<AGeoPoint>? = null,

    private val poiPoints: List<RouteInstruction>? = null
) {
    /**
     * Records whether setCenter has ever been called, since a center of 0,0 cannot tell this by
     * itself.
     */
    private var centerSet = false
    var centerLat: Double = 0.0
        private set
    var centerLon: Double = 0.0
        private set
    var legs: List<RouteSegment>? = null
        private set
    var segments: List<RouteSegment>? = null
        private set
    /**
     * Built at construction from the bounding-box center, so it reflects bBox at that moment.
     */
    private val startPoint = AGeoPoint().apply {
        bBox.getCenter(this)
    }

    private var name: String? = null

    var network: String? = null

    /**
     * This is the only way to change the center, and it always marks it as set.
     */
    fun setCenter(lat: Double, lon: Double) {
        this.centerLat = lat
        this.centerLon = lon
        this.centerSet = true
    }

    /**
     * A null list and an empty list both count as having no points.
     */
    fun hasPoiPoints(): Boolean = poiPoints?.isNotEmpty() ?: false

    fun hasViaPoints(): Boolean = viaPoints?.isNotEmpty() ?: false

    fun hasSettlePoints(): Boolean = routeSettlePoints.isNotEmpty()

    fun getPoiPoints(): List<RouteInstruction>? = poiPoints

    fun getViaPoints(): List<AGeoPoint>? = viaPoints

    fun getName(): String? = name

}
