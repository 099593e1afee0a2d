/*
 * A mutable GPS fix. Coordinates, speed and bearing are public fields, while altitude, time and
 * accuracy each carry a flag telling whether the value is known. The setters for those three
 * always raise their flag, so each constructor sets the values first and then overwrites the flags
 * with what is actually known. Latitude and longitude also serve as 2D vector parts for minus,
 * dotProduct and scale, whose results come from the two-argument constructor and so carry no
 * flags.
 */
package app.route

import android.location.Location
import com.miberen.mapapp.model.AGeoPoint

class TrackPoint : GeoPoint {

    @JvmField
    var latitude: Double = 0.0
    @JvmField
    var longitude: Double = 0.0
    override fun getLatitude(): Double = latitude
    override fun getLongitude(): Double = longitude

    @JvmField
    var speed: Float = 0f
    @JvmField
    var bearing: Float = 0f

    @JvmField
    var accuracy: Float = -1f

    private var hasAccuracyFlag: Boolean = false
    private var altitudeValue: Float = 0.0f
    override fun getAltitude(): Float = altitudeValue
    fun setAltitude(value: Float) {
        altitudeValue = value
        hasAltitudeFlag = true
    }
    private var hasAltitudeFlag: Boolean = false
    private var timeValue: Long = 0
    override fun getTime(): Long = timeValue
    fun setTime(value: Long) {
        timeValue = value
        hasTimeFlag = true
    }
    private var hasTimeFlag: Boolean = false
    var id: Long = 0L
    private var sourceId: Int = -1

    private var geoPoint: AGeoPoint? = null

    /**
     * Ends with all three flags false: the time flag is cleared first, altitude copies hasTime()
     * and gets false, then accuracy copies hasAltitude() and gets false.
     */
    constructor(latitude: Double, longitude: Double) : this(latitude, longitude, 0f, 0L) {
        hasTimeFlag = false
        hasAltitudeFlag = hasTime()
        hasAccuracyFlag = hasAltitude()
    }

    constructor(gp: GeoPoint) : this(gp.latitude, gp.longitude)

    // the given value goes into the bearing slot; altitude and speed stay 0, accuracy -1
    constructor(latitude: Double, longitude: Double, bearing: Float, time: Long) :
        this(latitude, longitude, 0f, 0f, bearing, -1f, time) {
        // Overrides the flags the seven-argument constructor raised, so this form ends with the
        // altitude and accuracy flags false and the time flag set only when time > 0.
        hasAltitudeFlag = false
        hasAccuracyFlag = hasAltitude()
    }

    constructor(
        latitude: Double,
        longitude: Double,
        altitude: Float,
        speed: Float,
        bearing: Float,
        accuracy: Float,
        time: Long
    ) {
        this.latitude = latitude
        this.longitude = longitude
        setAltitude(altitude)
        hasAltitudeFlag = true
        this.speed = speed
        this.bearing = bearing
        setAccuracy(accuracy)
        hasAccuracyFlag = true
        setTime(time)
        // A time of zero or less counts as unknown; for example, time 0 leaves hasTime() false
        // even though setTime raised the flag.
        hasTimeFlag = time > 0L
    }

    constructor(loc: Location, bearing: Float) {
        latitude = loc.latitude
        longitude = loc.longitude
        setAltitude(loc.altitude.toFloat())
        // The flags come from the Location and replace the true that setAltitude and setAccuracy
        // had just raised.
        hasAltitudeFlag = loc.hasAltitude()
        speed = loc.speed
        this.bearing = bearing
        setAccuracy(loc.accuracy)
        hasAccuracyFlag = loc.hasAccuracy()
        hasTimeFlag = true
        setTime(loc.time)
    }

    override fun hasAltitude(): Boolean = hasAltitudeFlag

    override fun hasTime(): Boolean = hasTimeFlag

    fun getAccuracy(): Float = accuracy

    fun setAccuracy(accuracy: Float) {
        this.accuracy = accuracy
        hasAccuracyFlag = true
    }

    fun getBearing(): Float = bearing

    /**
     * Built once from the coordinates and then cached, so later changes to latitude or longitude
     * do not reach the returned point.
     */
    fun getGeoPoint(): AGeoPoint {
        if (geoPoint == null) {
            geoPoint = AGeoPoint(latitude, longitude)
        }
        return geoPoint!!
    }

    fun hasAccuracy(): Boolean = hasAccuracyFlag

    fun getSpeed(): Float = speed

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    /**
     * Works on the coordinates as a 2D vector; for example, (10, 5) minus (4, 2) gives (6, 3) with
     * no time, altitude or accuracy flags.
     */
    operator fun minus(a: TrackPoint): TrackPoint {
        return TrackPoint(this.latitude - a.latitude, this.longitude - a.longitude)
    }

    fun dotProduct(a: TrackPoint): Double {
        return this.latitude * a.latitude + this.longitude * a.longitude
    }

    fun scale(d: Double): TrackPoint {
        return TrackPoint(this.latitude * d, this.longitude * d)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("lat: $latitude, lon: $longitude")
        if (hasTime()) {
            sb.append(", time: $time")
        }
        return sb.toString()
    }

}
