package app.route

import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import org.apache.commons.lang3.builder.HashCodeBuilder

/**
 * A bounding box class with srid info.
 */
class GeoBounds(
    var minX: Double,
    var minY: Double,
    var maxX: Double,
    var maxY: Double,
    var srid: Int
) {

    var bbox: BBox84? = null

    /**
     * All-zero coordinates with srid -1; union treats all-zero coordinates as unset and takes over
     * the other bounds whole.
     */
    constructor() : this(0.0, 0.0, 0.0, 0.0, -1)

    /**
     * Taking max minus min keeps the width non-negative even if minX and maxX are swapped, e.g.
     * minX 5 and maxX 2 give 3.
     */
    val width: Double
        get() = Math.max(maxX, minX) - Math.min(maxX, minX)
    val height: Double
        get() = Math.max(minY, maxY) - Math.min(minY, maxY)

    /**
     * Creates a union from this instance and the bounds given as parameter.
     *
     * @param b The bounds from which to union with.
     * @return The area for the 2 bounds added.
     */
    fun union(b: GeoBounds?): GeoBounds {
        // A null argument leaves this instance unchanged.
        b ?: return this

        // take over the given bounds if none of the values has been set
        if (maxX == 0.0 && maxY == 0.0 && minX == 0.0 && minY == 0.0) {
            // Unlike the widening below, this also takes over the srid of b.
            return copyFrom(b)
        }
        // Widens this instance in place and keeps its own srid; the srid of b is not compared.
        minY = Math.min(minY, b.minY)
        minX = Math.min(minX, b.minX)
        maxY = Math.max(maxY, b.maxY)
        maxX = Math.max(maxX, b.maxX)
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other != null && other is GeoBounds) {
            val b = other
            return srid == b.srid && minX == b.minX && minY == b.minY && maxX == b.maxX && maxY == b.maxY
        }
        return false
    }

    /**
     * Uses the same five fields as equals, so equal bounds hash equally.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(minX)
            .append(minY)
            .append(maxX)
            .append(maxY)
            .append(srid)
            .toHashCode()
    }

    /**
     * Copy the bounds coordinates from another [GeoBounds] and returns this instance.
     *
     * @param other The object to copy the coordinates from
     * @return Returns this instance.
     */
    fun copyFrom(other: GeoBounds): GeoBounds {
        srid = other.srid
        minX = other.minX
        maxY = other.maxY
        maxX = other.maxX
        minY = other.minY

        return this
    }

    /**
     * Set the values from the [BBox84] instance and return this instance.
     *
     * @param bbox The [BBox84] instance serving as source of the coordinates.
     * @return This instance.
     */
    fun setFromBBox(bbox: BBox84): GeoBounds {
        // BBox84 values are treated as WGS 84 longitude/latitude, hence EPSG 4326.
        srid = 4326
        minX = bbox.getWest()
        maxX = bbox.getEast()
        maxY = bbox.getNorth()
        minY = bbox.getSouth()

        return this
    }

    /**
     * Create a serialized string of the instance.
     *
     * @return The serialized String.
     */
    fun serialize(): String {
        // Field order is srid;minX;maxY;maxX;minY, e.g. "4326;1.0;4.0;3.0;2.0"; parse reads the
        // same order.
        return "${srid};${minX};${maxY};${maxX};${minY}"
    }

    companion object {

        /**
         * Parses a string returned by [serialize] and create an instance from it.
         *
         * @param ps The string to parse.
         * @return The parsed instance or null in case of an error.
         * @throws IllegalArgumentException If the string is malformed.
         */
        fun parse(ps: String): GeoBounds? {
            val ss = ps.split(";")
            // Fewer than five fields throws; fields after the fifth are ignored.
            if (ss.size < 5) {
                throw IllegalArgumentException()
            }

            try {
                val srid = ss[0].toInt()
                val minX = ss[1].toDouble()
                val minY = ss[4].toDouble()
                val maxX = ss[3].toDouble()
                val maxY = ss[2].toDouble()
                return GeoBounds(minX, minY, maxX, maxY, srid)
            } catch (nfe: NumberFormatException) {
                AppLog.logErrorTagged(nfe)
                return null
            }
        }
    }
}
