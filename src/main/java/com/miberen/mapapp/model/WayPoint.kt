/*
 * Wraps an android Location as a named, parcelable waypoint with a description, type, zoom level
 * and active flag. Every public constructor leads into the eight-argument one, which normalizes
 * the coordinates and decides whether altitude is stored. The private Parcel constructor rebuilds
 * what writeToParcel writes, in the same order. getGeoPoint caches an AGeoPoint built from the
 * location, and the position and altitude setters drop that cache. equals and hashCode combine the
 * location, including its time, with id, name, visibility, description and type.
 */
package com.miberen.mapapp.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import app.route.GeoPoint
import app.util.GeoUtils
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

/**
 * A POJO class to hold data for a waypoint.
 */
open class WayPoint : NamedItem, GeoPoint, Parcelable {
    /**
     * Always true: there is no setter and it is not parcelled.
     */
    private val enabled: Boolean = true
    private var type = 0
    private val location: Location
    private var zoomLevel: Int = -1
    private var description: String? = null
    private var active = false
    /**
     * Not written to the parcel, like active, so an unparcelled copy has index -1 and active
     * false.
     */
    private var index = -1
    private var geoPoint: AGeoPoint? = null

    /**
     * The super arguments consume the id, name and visibility in that order before the body reads
     * the rest; a visibility int above 0 means visible.
     */
    private constructor(parcel: Parcel) : super(parcel.readLong(), parcel.readString(), parcel.readInt() > 0) {
        description = parcel.readString()
        type = parcel.readInt()
        val classLoader = parcel.javaClass.classLoader
        // When no location was read, a new Location is created so the non-null field always has a
        // value.
        location = parcel.readParcelable(classLoader) ?: Location("")
        zoomLevel = parcel.readInt()
        // The flag written before the extras tells whether a map follows; with 0 the extras stay
        // null.
        if (parcel.readInt() > 0) {
            val map = HashMap<String, Any>()
            parcel.readMap(map, classLoader)
            setExtras(map)
        }
    }

    /**
     * The plain simple constructor
     *
     * @param name name of the waypoint
     * @param lat  WGS84 latitude
     * @param lon  WGS84 longitude
     * @param time UTC
     */
    constructor(name: String, lat: Double, lon: Double, time: Long) : this(-1.toLong(), name, lat, lon, time, -1)

    /**
     * Constructor with zoom level
     */
    constructor(name: String, lat: Double, lon: Double, time: Long, zoomLevel: Int) : this(
        -1.toLong(),
        name,
        lat,
        lon,
        time,
        zoomLevel
    )

    /**
     * Constructor with the Database-ID
     */
    constructor(id: Long, name: String, lat: Double, lon: Double, time: Long, zoomLevel: Int) : this(
        id,
        name,
        lat,
        lon,
        0.0,
        false,
        time,
        zoomLevel
    )

    /**
     * Constructor with altitude
     */
    constructor(name: String, lat: Double, lon: Double, alt: Double, time: Long) : this(-1.toLong(), name, lat, lon, alt, time, -1)

    /**
     * Constructor with the Database-ID and altitude
     */
    constructor(id: Long, name: String, lat: Double, lon: Double, alt: Double, time: Long, zoomLevel: Int) : this(id, name, lat, lon, alt, true, time, zoomLevel)

    /**
     * Visibility always starts false here. Latitude and longitude pass through GeoUtils
     * normalization. Altitude is set only when hasAlt is true, so constructors that pass 0.0 with
     * hasAlt false leave hasAltitude false.
     */
    constructor(id: Long, name: String, lat: Double, lon: Double, alt: Double, hasAlt: Boolean, time: Long, zoomLevel: Int) : super(id, name, false) {
        val loc = Location("Miberen")

        loc.latitude = GeoUtils.normalizeLatitude(lat)
        loc.longitude = GeoUtils.normalizeLongitude(lon)
        if (hasAlt) loc.altitude = alt
        // hasTime treats only a time above 0 as present, so 0 or a negative time counts as absent.
        loc.time = time

        this.location = loc
        this.zoomLevel = zoomLevel
    }

    fun getType(): Int {
        return type
    }

    val isEnabled: Boolean
        get() {
            return enabled
        }

    override fun getLatitude(): Double {
        return location.latitude
    }

    override fun getLongitude(): Double {
        return location.longitude
    }

    override fun getAltitude(): Float {
        return location.altitude.toFloat()
    }

    override fun hasAltitude(): Boolean {
        return location.hasAltitude()
    }

    override fun getTime(): Long {
        return location.time
    }

    override fun hasTime(): Boolean {
        return location.time > 0L
    }

    fun isActive(): Boolean {
        return active
    }

    fun getDescription(): String? {
        return description
    }

    fun getZoomLevel(): Int {
        return zoomLevel
    }

    fun setType(t: Int) {
        type = t
    }

    open fun setAltitude(a: Float) {
        location.altitude = a.toDouble()
        // Clears the cached AGeoPoint so the next getGeoPoint call picks up the new altitude.
        geoPoint = null
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setPosition(lat: Double, lon: Double) {
        // Stores lat and lon as given, without the normalization the constructor applies.
        location.apply {
            latitude = lat
            longitude = lon
        }
        geoPoint = null
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setZoomLevel(zoomLevel: Int) {
        this.zoomLevel = zoomLevel
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares coordinates by exact double equality. With ignoreTime false, the times must match
     * too: the same point recorded a second later is not the same location.
     */
    private fun isSameLocation(loc: Location?, ignoreTime: Boolean): Boolean {
        if (loc == null) return false
        val sameLoc = location.latitude == loc.latitude && location.longitude == loc.longitude
        if (!sameLoc) return false
        if (ignoreTime) return true
        return sameLoc && location.time == loc.time
    }

    /**
     * Null gives false; time is compared, not ignored.
     */
    fun isSamePosition(wpl: WayPoint?): Boolean {
        return when {
            wpl == null -> false
            else -> isSameLocation(wpl.location, false)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is WayPoint)
            return false

        // Checks the location first. Visibility is part of equality, so setVisible can change
        // whether two waypoints are equal.
        if (!isSameLocation(other.location, false))
            return false

        val builder = EqualsBuilder()
        builder.append(getId(), other.getId())
        builder.append(getName(), other.getName())
        builder.append(isVisible(), other.isVisible())
        builder.append(description, other.description)
        builder.append(type, other.type)
        return builder.isEquals
    }

    /**
     * Hashes the same fields equals compares, so equal waypoints hash alike; zoom level, active
     * and extras take part in neither. Changing any hashed field alters the hash of a waypoint
     * already stored in a hash set or map.
     */
    override fun hashCode(): Int {
        val builder = HashCodeBuilder()
        builder.append(getId())
        builder.append(location.latitude)
        builder.append(location.longitude)
        builder.append(location.time)
        builder.append(getName())
        builder.append(isVisible())
        builder.append(description)
        builder.append(type)
        return builder.toHashCode()
    }

    override fun toString(): String {
        return getName()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(getId())
        dest.writeString(getName())
        dest.writeInt(if (isVisible()) 1 else 0)
        dest.writeString(description)
        dest.writeInt(type)
        dest.writeParcelable(location, 0)
        dest.writeInt(zoomLevel)
        // Presence flag that the Parcel constructor reads before deciding to call readMap.
        dest.writeInt(if (getExtras() != null) 1 else 0)
        if (getExtras() != null) {
            dest.writeMap(getExtras())
        }
    }

    /**
     * Built on first call and reused until setPosition or setAltitude clears it. Altitude is
     * copied only when the location has one, and the name goes in as the "name" extra only when it
     * is not blank.
     */
    fun getGeoPoint(): AGeoPoint {
        if (geoPoint == null) {
            val gp = AGeoPoint(location.latitude, location.longitude)
            if (location.hasAltitude())
                gp.setAltitude(location.altitude.toFloat())
            if (!getName().isBlank())
                gp.putExtra("name", getName())
            geoPoint = gp
        }
        return geoPoint!!
    }

    fun getLocation(): Location {
        return location
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<WayPoint> = object : Parcelable.Creator<WayPoint> {
            override fun createFromParcel(parcel: Parcel): WayPoint {
                return WayPoint(parcel)
            }

            override fun newArray(size: Int): Array<WayPoint?> {
                return arrayOfNulls(size)
            }
        }
    }
}
