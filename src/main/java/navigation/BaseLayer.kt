package navigation

import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction

/**
 * A point of a route being navigated: its position, whether it has been passed, and the instruction
 * that starts there.
 */
class BaseLayer(private val lat: Double, private val lon: Double, private val alt: Float) : GeoPoint {

    constructor(p: GeoPoint) : this(p.latitude, p.longitude, p.altitude)

    var isPassed = false

    var instruction: RouteInstruction? = null

    /** Distance (m) from the route's start to this point along the route. */
    var distance = 0.0

    override fun getLatitude() = lat

    override fun getLongitude() = lon

    override fun getAltitude() = alt

    override fun hasAltitude() = !alt.isNaN()

    override fun getTime() = 0L

    override fun hasTime() = false

    fun toGeoPoint() = AGeoPoint(lat, lon, alt)
}
