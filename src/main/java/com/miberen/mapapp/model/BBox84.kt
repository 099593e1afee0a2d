/*
 * Holds a latitude/longitude rectangle as four mutable doubles (north, east, south, west), edited
 * in place and often returned as this for chaining. A west edge greater than the east edge marks a
 * box that wraps across the antimeridian. Corner getters fill a caller-supplied AGeoPoint, and the
 * width, height and diagonal methods copy corners into four scratch point fields before passing
 * them to a lazily built GeoDistance. Containment, intersection, union and extension compare raw
 * edge values, and only contains, lonSpan and getPointAt have extra handling for wrapped boxes.
 * Boxes round-trip through a Parcel and through a semicolon-separated string, and each uses its
 * own fixed field order.
 */
package com.miberen.mapapp.model

import android.os.Parcel
import android.os.Parcelable
import app.route.DoublePoint
import app.route.GeoPoint
import app.util.GeoDistance
import app.util.GeoUtils
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A mutable bounding box implementation.
 */
class BBox84 : Parcelable {

    /**
     * Scratch points that getMaxWidth, getMaxHeight and getDiagonal overwrite on every call;
     * getDiagonal stores the south-east corner in northEast.
     */
    private val northWest = AGeoPoint()
    private val northEast = AGeoPoint()
    private val southWest = AGeoPoint()
    private val southEast = AGeoPoint()

    /**
     * Built on first use and kept per instance, so a box that never measures a distance never
     * creates a GeoDistance.
     */
    private val distanceCalculator: GeoDistance by lazy {
        createDistanceCalculator()
    }

    private val decimalFormat: DecimalFormat by lazy {
        createDecimalFormat()
    }

    /**
     * A box from the no-arg constructor has all four edges at 0.0, which union treats as empty.
     */
    private var north: Double = 0.0
    private var east: Double = 0.0
    private var south: Double = 0.0
    private var west: Double = 0.0

    constructor()

    /**
     * Only two corners are needed: north and west come from the first point, south and east from
     * the second.
     */
    constructor(northWest: AGeoPoint, southEast: AGeoPoint) : this(northWest.latitude, southEast.longitude, southEast.latitude, northWest.longitude)

    constructor(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) {
        north = latNorth
        east = lonEast
        south = latSouth
        west = lonWest
    }

    constructor(bbox: BBox84) {
        north = bbox.north
        south = bbox.south
        west = bbox.west
        east = bbox.east
    }

    /**
     * Reads in the order north, south, west, east, which must stay the same as in writeToParcel.
     */
    private constructor(parcel: Parcel) {
        north = parcel.readDouble()
        south = parcel.readDouble()
        west = parcel.readDouble()
        east = parcel.readDouble()
    }

    /**
     * For a wrapped box the east edge is shifted by 360 first, e.g. west 170 and east -170 give
     * -170 + 360 - 170 = 20 degrees rather than 340.
     */
    val lonSpan: Double
        get() = if (crossesAntimeridian()) {
            abs(east + 360 - west)
        } else {
            abs(east - west)
        }

    /**
     * Writes the corner into reuse and returns that same object so callers can avoid allocating;
     * only this corner getter defaults to a new point.
     */
    fun getNorthEast(reuse: AGeoPoint = AGeoPoint()): AGeoPoint {
        reuse.set(north, east)
        return reuse
    }

    fun getNorthWest(reuse: AGeoPoint): AGeoPoint {
        reuse.set(north, west)
        return reuse
    }

    fun getSouthEast(reuse: AGeoPoint): AGeoPoint = reuse.set(south, east)

    fun getSouthWest(reuse: AGeoPoint): AGeoPoint {
        reuse.set(south, west)
        return reuse
    }

    /**
     * The max width, calculated from the box's corners.
     */
    fun getMaxWidth(): Double {
        // The result is the longer of the north edge and the south edge as measured by
        // GeoDistance.
        getNorthWest(northWest)
        getNorthEast(northEast)
        getSouthWest(southWest)
        getSouthEast(southEast)

        return distanceCalculator.let {
            max(it.distanceBetween(northWest, northEast), it.distanceBetween(southWest, southEast))
        }
    }

    /**
     * When the boxes overlap, this box is narrowed in place to the overlapping region and true is
     * returned; otherwise this box is left unchanged and false is returned.
     */
    fun extendIfIntersects(bbox: BBox84): Boolean = if (intersects(bbox)) {
        intersectInto(this, bbox)
        true
    } else false

    /**
     * Uses strict comparisons on raw edge values, so boxes that only share an edge or a corner do
     * not count as intersecting.
     */
    fun intersects(bbox: BBox84): Boolean = west < bbox.east && bbox.west < east && north > bbox.south && bbox.north > south

    fun equalsBounds(other: BBox84?): Boolean {
        other ?: return false
        return north == other.north && south == other.south && east == other.east && west == other.west
    }

    fun isValid(): Boolean {
        // Also requires east > west, so a wrapped box or a box of zero width or height reports
        // false.
        return north <= 90.0 && south >= -90.0 && east <= 180.0 && west >= -180.0 && north > south && east > west
    }

    /**
     * @return true if west > east, false otherwise
     */
    fun crossesAntimeridian(): Boolean {
        return west > east
    }

    fun normalize(): BBox84 {
        if (north > 90.0) {
            north = 90.0
        }
        if (south < -90.0) {
            south = -90.0
        }
        // Kotlin's % keeps the sign of the dividend, e.g. east 190 becomes 190 - 360 = -170 and
        // west -190 becomes -190 + 360 = 170; latitudes are clamped rather than wrapped.
        if (east % 360.0 > 180.0) {
            east = east % 360.0 - 360.0
        }
        if (west % 360.0 < -180.0) {
            west = west % 360.0 + 360.0
        }
        return this
    }

    /**
     * Argument order north, east, south, west matches the four-double constructor and
     * toSerializedString.
     */
    operator fun set(north: Double, east: Double, south: Double, west: Double) {
        this.north = north
        this.south = south
        this.west = west
        this.east = east
    }

    fun copyFrom(bbox: BBox84) {
        north = bbox.north
        south = bbox.south
        west = bbox.west
        east = bbox.east
    }

    fun setWestSouth(west: Double, south: Double) {
        this.west = west
        this.south = south
    }

    fun setEastNorth(east: Double, north: Double) {
        this.east = east
        this.north = north
    }

    /**
     * The field order north;east;south;west is the order fromSerializedString reads back.
     */
    fun toSerializedString(): String = "$north;$east;$south;$west"

    /**
     * Contains needs to take the antimeridian (180th west/east meridian) into account.
     */
    fun contains(lat: Double, lon: Double): Boolean {
        // First pass is a plain test: the north edge is inclusive and the south edge exclusive.
        if (lat <= north && lat > south && lon >= west && lon <= east) return true

        if (crossesAntimeridian()) {
            // For a wrapped box, negative longitudes are shifted by 360 and tested against
            // west..east+360, e.g. west 170, east -170, lon -175 gives 185, inside 170..190.
            val range = east + 360.0

            val lonNormed = if (lon < 0.0) lon + 360 else lon

            if (lat <= north && lat > south && lonNormed >= west && lonNormed <= range) return true
        }

        // try with normalized values:
        val latNormed = GeoUtils.normalizeLatitude(lat)
        val lonNormed = GeoUtils.normalizeLongitude(lon)

        if (latNormed <= north && latNormed > south && lonNormed >= west && lonNormed <= east) return true

        // check if we cross the anti-meridian
        if (west < -180.0 && east < 0.0) {
            // Handles a box whose west edge lies below -180 while its east edge stays negative, by
            // shifting both edges up by 360 before comparing.
            return latNormed <= north && latNormed > south && lonNormed >= west + 360.0 && lonNormed <= east + 360.0
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        // Two boxes are equal exactly when all four edges compare equal as doubles.
        if (other == null || other !is BBox84) return false

        return equalsBounds(other)
    }

    /**
     * DoublePoint is read with y as latitude and x as longitude.
     */
    fun containsPoint(pd: DoublePoint): Boolean = contains(pd.y, pd.x)

    fun containsGeoPoint(gPoint: GeoPoint): Boolean {
        return this.contains(gPoint.latitude, gPoint.longitude)
    }

    fun containsBox(bbox: BBox84): Boolean {
        // Compares raw values with inclusive edges; wrapped boxes get no special handling here.
        return bbox.north <= north
                && bbox.south >= south
                && bbox.east <= east
                && bbox.west >= west
    }

    /**
     * Grows this box just enough to include the point and returns it, e.g. a box N10 E20 S0 W0
     * extended to (15, -5) becomes N15 E20 S0 W-5.
     */
    fun extendTo(lat: Double, lon: Double): BBox84 {
        set(
            max(north, lat),
            max(east, lon),
            min(south, lat),
            min(west, lon)
        )
        return this
    }

    /**
     * We will make a copy here, so don't need to worry about the reference getting changed.
     */
    fun union(other: BBox84?): BBox84 {
        other ?: return this

        // A null other leaves this box as it is. An all-zero box counts as empty and copies
        // other's edges; otherwise each edge moves outward to the wider of the two boxes.
        if (south == .0 && north == 0.0 && east == 0.0 && west == 0.0) {
            copyFrom(other)
        } else {
            south = min(south, other.south)
            west = min(west, other.west)
            north = max(north, other.north)
            east = max(east, other.east)
        }

        return this
    }

    /**
     * Convenience method for getting the center of the bounding box.
     * TODO: Consider crossing of 180th meridian!
     */
    fun getCenter(reuse: AGeoPoint = AGeoPoint()): AGeoPoint {
        getPointAt(0.5f, 0.5f, reuse)
        return reuse
    }

    fun getDiagonal(): Double {
        getNorthWest(northWest)
        // Here northEast holds the south-east corner, so the distance runs from north-west to
        // south-east.
        getSouthEast(northEast)
        return distanceCalculator.distanceBetween(northWest, northEast)
    }

    /**
     * Get a point at relative x and y position on the box.
     *
     * @param relX Position on the X-axis, between 0 and 1.
     * @param relY Position on the y-axis, between 0 and 1.
     * @return The geographic point at the given position.
     */
    fun getPointAt(relX: Float, relY: Float, reuse: AGeoPoint?): AGeoPoint {
        val gp = reuse ?: AGeoPoint()
        // relY 0 is the north edge and 1 the south edge; relX 0 is the west edge and moves east by
        // lonSpan, so a wrapped box is walked through 180.
        var lat = north - (latSpan * relY)

        var lon = west + (lonSpan * relX)

        while (lat > 90.0) {
            lat -= 180.0
        }

        while (lat < -90.0) {
            lat += 180.0
        }

        // Wraps results back into range, e.g. west 170, lonSpan 20 and relX 0.75 give 185, which
        // becomes -175.
        while (lon > 180.0) {
            lon -= 360.0
        }

        while (lon < -180.0) {
            lon += 360.0
        }

        gp.set(lat, lon)
        return gp
    }

    fun getMaxHeight(): Double {
        getNorthWest(northWest)
        getNorthEast(northEast)
        getSouthWest(southWest)
        getSouthEast(southEast)

        return distanceCalculator.let {
            // Returns the longer of the west edge and the east edge as measured by GeoDistance.
            val h1 = it.distanceBetween(northWest, southWest)
            val h2 = it.distanceBetween(northEast, southEast)

            max(h1, h2)
        }
    }

    override fun toString(): String {
        // The pattern ###.### shows up to three decimals and drops trailing zeros.
        return "N:${decimalFormat.format(north)} - S:${decimalFormat.format(south)}; W:${decimalFormat.format(west)}- E:${decimalFormat.format(east)}"
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<BBox84> {
            override fun createFromParcel(parcel: Parcel): BBox84 {
                return BBox84(parcel)
            }

            override fun newArray(size: Int): Array<BBox84?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * world() returns this one mutable instance to every caller, so mutating calls such as
         * normalize or union on it change it for all of them.
         */
        private val WORLD = BBox84(85.06, 180.0, -85.06, -180.0)

        fun world(): BBox84 {
            return WORLD
        }

        private fun createDecimalFormat(): DecimalFormat {
            return DecimalFormat("###.###")
        }

        private fun createDistanceCalculator(): GeoDistance {
            return GeoDistance()
        }

        fun fromPoints(gPoints: List<GeoPoint>): BBox84 {

            // Starts from sentinels outside any coordinate range; an empty list returns a box with
            // these sentinels as its edges.
            var north = Int.MIN_VALUE.toDouble()
            var south = Int.MAX_VALUE.toDouble()
            var west = Int.MAX_VALUE.toDouble()
            var east = Int.MIN_VALUE.toDouble()

            var crossesAntiMeridian = false
            var prevP: GeoPoint? = null

            for (p in gPoints) {

                // Once a consecutive pair is found to cross, later pairs are not checked.
                if (!crossesAntiMeridian && prevP != null) {
                    crossesAntiMeridian = GeoUtils.crossesAntimeridian(prevP, p)
                }

                prevP = p

                val lat = p.latitude
                val lon = p.longitude

                south = min(south, lat)
                west = min(west, lon)
                north = max(north, lat)
                east = max(east, lon)
            }

            // When crossing, west and east swap so that west holds the largest longitude, e.g.
            // points at 170 and -170 give west 170, east -170, which crossesAntimeridian then
            // reports.
            return if (crossesAntiMeridian) {
                BBox84(north, west, south, east)
            } else BBox84(north, east, south, west)
        }

        fun fromPoints(vararg points: GeoPoint) = fromPoints(points.toList())

        fun fromSerializedString(s: String?): BBox84 {
            s ?: throw IllegalArgumentException()

            val parts = s.split(";")

            if (parts.size < 4) {
                throw IllegalArgumentException()
            }

            val north = parts[0].toDouble()
            val east = parts[1].toDouble()
            val south = parts[2].toDouble()
            val west = parts[3].toDouble()

            return BBox84(north, east, south, west)
        }
    }

    fun getNorth(): Double {
        return north
    }

    fun getSouth(): Double {
        return south
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order north, south, west, east must match the Parcel constructor.
        dest.writeDouble(north)
        dest.writeDouble(south)
        dest.writeDouble(west)
        dest.writeDouble(east)
    }

    val latSpan: Double
        get() = abs(north - south)

    fun getEast(): Double {
        return east
    }

    fun getWest(): Double {
        return west
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Pulls each edge of b0 inward to b1's edge wherever b1 is tighter and leaves b1 unchanged, so
     * b0 ends as the overlap when the boxes intersect.
     */
    private fun intersectInto(b0: BBox84, b1: BBox84) {
        if (b0.west < b1.west) b0.west = b1.west
        if (b0.north > b1.north) b0.north = b1.north
        if (b0.east > b1.east) b0.east = b1.east
        if (b0.south < b1.south) b0.south = b1.south
    }
}
