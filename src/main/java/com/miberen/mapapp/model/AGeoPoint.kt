package com.miberen.mapapp.model

import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.route.GeoPoint
import app.util.GeoUtils

/**
 * Generic representation for a geographical point.
 * Contains latitude, longitude, an optional altitude value with a flag telling if that value is present.
 */
class AGeoPoint : GeoPoint, Parcelable {
    /**
     * The altitude value, only valid if [hasAltitude] is set.
     */
    private var altitude: Float = 0.toFloat()
    override fun getAltitude(): Float = altitude

    //lightweight tag field
    private var extras: HashMap<String, String>? = null

    private var hasAltitude: Boolean = false
    override fun hasAltitude(): Boolean = hasAltitude

    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var time = 0L
    private var timeSet = false

    /**
     * Vertex index, -1 if not set.
     */
    private var index = -1

    /**
     * Creates a new point with the given latitude and longitude.
     *
     * @param lat the latitude
     * @param lon the longitude
     */
    constructor(lat: Double = 0.0, lon: Double = 0.0) {
        latitude = lat
        longitude = lon
    }

    /**
     * Creates a point with the given values, which contain an altitude.
     *
     * @param lat latitude
     * @param lon longitude
     * @param alt altitude
     */
    constructor(lat: Double, lon: Double, alt: Float) : this(lat, lon) {
        setAltitude(alt)
        hasAltitude = true
    }

    /**
     * Copy constructor.
     *
     * @param toCopy the point to copy.
     */
    constructor(toCopy: AGeoPoint) : this(toCopy.getLatitude(), toCopy.getLongitude()) {
        if (toCopy.hasAltitude()) {
            setAltitude(toCopy.getAltitude())
        }
        // The extras go into a separate map, so later changes to either point do not affect the
        // other.
        if (toCopy.extras != null) {
            this.extras = hashMapOf()
            for ((key, value) in toCopy.extras!!) {
                extras!![key] = value
            }
        }
    }

    /**
     * Copy constructor that copies from a generic GeoPoint. If the source point
     * is also an AGeoPoint, the extras will be copied, too.
     *
     * @param toCopy the source to copy
     */
    constructor(toCopy: GeoPoint) : this(toCopy.getLatitude(), toCopy.getLongitude()) {
        if (toCopy.hasAltitude()) {
            setAltitude(toCopy.getAltitude())
        }
        if (toCopy is AGeoPoint) {
            this.copyExtrasFrom(toCopy)
        }
    }

    override fun getLatitude(): Double = latitude

    override fun getLongitude(): Double = longitude

    /**
     * Only latitude and longitude are compared. Altitude, time and extras are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is AGeoPoint) getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude() else false
    }

    /**
     * Tells if a time value is set.
     */
    override fun hasTime(): Boolean = timeSet

    /**
     * A null source, or a source without extras, leaves this point's extras unchanged.
     */
    fun copyExtrasFrom(geoPoint: AGeoPoint?) {
        if (geoPoint?.extras != null) {
            // The keys and values are immutable strings, so the shallow clone is fully
            // independent.
            this.extras = geoPoint.extras!!.clone() as HashMap<String, String>
        }
    }

    override fun getTime(): Long = time

    /**
     * @param a the other point to compute the dot product with.
     * @return the dot product of both points.
     */
    infix fun dot(a: AGeoPoint): Double {
        // Treats latitude and longitude as a 2D vector. For example, (1, 2) dot (3, 4) = 3 + 8 =
        // 11.
        return getLatitude() * a.getLatitude() + getLongitude() * a.getLongitude()
    }

    /**
     * @param key the key for the extra.
     * @return the extra data for the given key.
     */
    fun getExtra(key: String): String? {
        return extras?.get(key)
    }

    /**
     * Subtract an [AGeoPoint] value from this point value.
     *
     * @param a the point to subtract from this point
     * @return the new point
     */
    operator fun minus(a: AGeoPoint): AGeoPoint {
        // The result carries no altitude and no extras.
        return AGeoPoint(getLatitude() - a.getLatitude(), getLongitude() - a.getLongitude())
    }

    /**
     * Normalizes latitude and longitude of this point.
     *
     * @return this
     */
    fun projectSelf(): AGeoPoint {
        // Changes this point in place rather than returning a copy.
        latitude = GeoUtils.normalizeLatitude(getLatitude())
        longitude = GeoUtils.normalizeLongitude(getLongitude())
        return this
    }

    /**
     * Copies latitude and longitude from the given GeoPoint.
     *
     * @param other the point to copy from.
     * @return this
     */
    fun setFrom(other: GeoPoint): AGeoPoint {
        this.latitude = other.getLatitude()
        this.longitude = other.getLongitude()
        return this
    }

    /**
     * Set latitude and longitude from the given point.
     */
    fun setFromPoint(other: AGeoPoint): AGeoPoint {
        this.latitude = other.getLatitude()
        this.longitude = other.getLongitude()
        return this
    }

    /**
     * Marks the altitude as valid and sets the value.
     */
    fun setAltitude(alt: Float) {
        altitude = alt
        hasAltitude = true
    }

    /**
     * Adds the given key/value pair to the extras.
     */
    fun putExtra(key: String, value: String) {
        if (extras == null) {
            extras = hashMapOf()
        }
        extras!![key] = value
    }

    /**
     * Set Latitude and longitude
     */
    operator fun set(lat: Double, lon: Double): AGeoPoint {
        this.latitude = lat
        this.longitude = lon
        return this
    }

    /**
     * Returns a new point with latitude and longitude multiplied by the given scalar.
     */
    fun scale(scalar: Double) = AGeoPoint(getLatitude() * scalar, getLongitude() * scalar)

    override fun toString(): String {
        return "lat: ${getLatitude()}, lon: ${getLongitude()}"
    }

    /* Parcelable implementation */

    override fun describeContents(): Int = 0

    /**
     * The write order must match the Parcel constructor. Only position, altitude and extras are
     * written, so time and index come back at their defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(getLatitude())
        dest.writeDouble(getLongitude())
        // The altitude is written even when it is not set, so that the layout stays fixed.
        dest.writeFloat(getAltitude())
        dest.writeInt(if (this.hasAltitude()) 1 else 0)

        // An empty extras map is not written and comes back as null.
        val writeExtras = extras?.isNotEmpty() == true
        dest.writeInt(if (writeExtras) 1 else 0)
        if (writeExtras) {
            val bundle = Bundle()
            extras!!.forEach {
                bundle.putString(it.key, it.value)
            }
            dest.writeBundle(bundle)
        }
    }

    constructor(p: Parcel) : this() {
        latitude = p.readDouble()
        longitude = p.readDouble()
        // setAltitude marks the altitude as valid, so the next line resets that flag from the
        // parcel.
        setAltitude(p.readFloat())
        hasAltitude = p.readInt() > 0

        val hasExtras = p.readInt() > 0
        if (hasExtras) {
            val extrasBndl = p.readBundle()
            if (null != extrasBndl) {
                val map = hashMapOf<String, String>()
                extrasBndl.keySet().forEach {
                    val value = extrasBndl.getString(it)
                    // Entries with null values are dropped.
                    if (null != value) {
                        map[it] = value
                    }
                }
                this.extras = map
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AGeoPoint> {
            override fun createFromParcel(p: Parcel): AGeoPoint = AGeoPoint(p)

            override fun newArray(i: Int): Array<AGeoPoint?> = arrayOfNulls(i)
        }

        fun fromLocation(location: Location): AGeoPoint = AGeoPoint(location.latitude, location.longitude)

        /**
         * Truncates toward zero. For example, 52.1234567 becomes 52123456.
         */
        fun toE6(value: Double) = (value * 1E6).toInt()

        /**
         * The result is a Double, for example 52123456 becomes 52.123456.
         */
        fun fromE6(value: Int) = value / 1E6
    }
}
