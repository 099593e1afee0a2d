/*
 * Converts WGS84 latitude and longitude to UTM and parses UTM text back to latitude and longitude,
 * with proj4j doing the projection math. The zone number and band letter are worked out here from
 * the coordinate, including the special zones in bands V and X. Easting and northing come from a
 * proj4j transform built from a generated +proj=utm parameter string. Transforms are cached per
 * spec string in mutable fields, and the same scratch ProjCoordinate and array buffers are reused
 * on every call, so an instance keeps state between calls. Results are written into
 * caller-supplied objects instead of being returned.
 */
package app.util

import android.location.Location
import app.route.DoublePoint
import app.route.GeoPoint
import com.miberen.mapapp.model.BBox84
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import java.util.Locale
import java.util.regex.Pattern

class UtmConverter : LocationFormatter() {

    companion object {
        /**
         * Latitude band bounds from south to north.
         */
        val bandBounds = doubleArrayOf(-80.0, -72.0, -64.0, -56.0, -48.0, -40.0, -32.0, -24.0, -16.0, -8.0, 0.0,
            8.0, 16.0, 24.0, 32.0, 40.0, 48.0, 56.0, 64.0, 72.0, 84.0)
        /**
         * Letter i spans bandBounds[i] to bandBounds[i + 1], so 21 bounds frame 20 letters; for
         * example, M at index 9 covers -8 to 0, and X alone spans 12 degrees, from 72 to 84.
         */
        val bandLetters = arrayOf("C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X")

        /**
         * Accepts a one- or two-digit zone, one letter from A to X, then two runs of up to 16
         * digits, dots or commas, with optional spaces in between, as in 32U 691000 5335000.
         */
        private val pattern: Pattern by lazy {
            Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})")
        }
    }

    private val reuseCoord = Coordinate2()
    /**
     * Shared by toUtmInternal and zoneBounds, so each call overwrites what the previous one left
     * here.
     */
    private val tmpBounds = DoubleArray(2)
    private val tmpBox = BBox84()

    private val transformFactory = CoordinateTransformFactory()
    private val crsFactory = CRSFactory()
    /**
     * Geographic degrees with x as longitude and y as latitude; every forward transform starts
     * here and every inverse transform ends here.
     */
    private val wgs84: CoordinateReferenceSystem =
        crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")
    private var targetCrs: CoordinateReferenceSystem? = null
    private var utmCrs: CoordinateReferenceSystem? = null

    /**
     * Despite its name, toWgs holds the WGS84-to-target transform used by projectFromWgs, while
     * fromUtm holds the UTM-to-WGS84 transform used by utmToLatLon.
     */
    private var toWgs : CoordinateTransform? = null
    private var fromUtm : CoordinateTransform? = null

    /**
     * Cache keys: a transform is rebuilt only when the requested spec string differs from the
     * stored one, so consecutive points in the same zone and hemisphere reuse one transform.
     */
    private var currentSpec: String? = null
    private var currentUtmSpec: String? = null
    private val tmpIn = ProjCoordinate()
    private val tmpOut = ProjCoordinate()

    private fun createCrs(spec: String): CoordinateReferenceSystem {
        // A spec with neither a plus sign nor an equals sign is looked up as a named CRS; any
        // other spec is parsed as proj4 parameters.
        return if (spec.indexOf("+") < 0 && spec.indexOf("=") < 0) {
            // e.g. "EPSG:25832"
            crsFactory.createFromName(spec)
        } else {
            // e.g. "+proj=utm +zone=32 +ellps=GRS80 ..."
            crsFactory.createFromParameters("Anon", spec)
        }
    }

    /**
     * Only the sign of the latitude matters here; latitude 0 counts as north.
     */
    private fun utmSpec(zone: Int, lat: Double): String = utmSpecForZone(zone, lat < 0)

    private fun utmToLatLon(spec: String, x: Double, y: Double, c: DoublePoint): DoublePoint {
        if (currentUtmSpec == null || currentUtmSpec != spec) {
            utmCrs = crsFactory.createFromParameters("utm2latlon", spec)
            fromUtm = transformFactory.createTransform(utmCrs, wgs84)
            currentUtmSpec = spec
        }

        tmpIn.x = x
        tmpIn.y = y

        fromUtm?.transform(tmpIn, tmpOut)
        // The output is in degrees, with longitude in x and latitude in y.
        c.x = tmpOut.x
        c.y = tmpOut.y
        return c
    }

    /**
     * Projects the given WGS84 coordinate into the coordinate reference system described by [toSpec].
     *
     * @param toSpec A CRS name or proj4 parameter string of the target system.
     * @param x The source x (=longitude).
     * @param y The source y (=latitude).
     * @param reuse Receives the target x at index 0 and the target y at index 1.
     */
    fun projectFromWgs(toSpec: String, x: Double, y: Double, reuse: DoubleArray) {
        if (currentSpec == null || currentSpec != toSpec) {
            targetCrs = createCrs(toSpec)
            toWgs = transformFactory.createTransform(wgs84, targetCrs)
            currentSpec = toSpec
        }

        tmpIn.x = x
        tmpIn.y = y

        // For a UTM spec, x receives easting and y receives northing, both in metres.
        toWgs!!.transform(tmpIn, tmpOut)

        reuse[0] = tmpOut.x
        reuse[1] = tmpOut.y
    }

    fun checkRange(lat: Double, lon: Double) {
        // The bounds are inclusive, so latitude 84 and -80 and longitude 180 are accepted.
        if (lat < -80.0 || lat > 84.0 || lon < -180.0 || lon > 180.0) {
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
        }
    }

    override fun format(lat: Double, lon: Double): String {
        toUtm(lat, lon, reuseCoord)
        return reuseCoord.toString()
    }

    /**
     * Passes cached as false, so zone and band are always derived afresh from the coordinate.
     */
    fun toUtm(lat: Double, lon: Double, reuseCoord: Coordinate2) {
        toUtmInternal(lat, lon, reuseCoord, false)
    }

    /**
     * Converts the given latitude and longitude into UTM coordinates.
     */
    fun toUtmInternal(lat: Double, lon: Double, reuse: Coordinate2?, cached: Boolean) {
        val reuseCoord = reuse ?: Coordinate2()
        checkRange(lat, lon)
        // With cached set to true, zone and band are taken from reuse as a previous call left
        // them, and only easting and northing are recomputed; if band is null there, band!! throws
        // NullPointerException.
        val zone = if (cached) reuseCoord.zone else zoneNumber(lon, lat)
        val band = if (cached) reuseCoord.band else bandLetter(lat)
        // Longitude is passed before latitude because WGS84 x is longitude; the hemisphere still
        // follows the new latitude even when the zone is cached.
        projectFromWgs(utmSpec(zone, lat), lon, lat, tmpBounds)
        reuseCoord.set(zone, band!!, tmpBounds[0], tmpBounds[1])

    }

    fun toUtmFromGeoPoint(gp: GeoPoint, coordReuse: Coordinate2) {
        toUtm(gp.latitude, gp.longitude, coordReuse)
    }

    fun toUtmFromGeoPointCached(gp: GeoPoint, coordReuse: Coordinate2, cached: Boolean) {
        toUtmInternal(gp.latitude, gp.longitude, coordReuse, cached)
    }

    fun toUtmFromLocation(loc: Location, coordReuse: Coordinate2) {
        toUtm(loc.latitude, loc.longitude, coordReuse)
    }

    /**
     * Loads the UTM zone (latitude) bounds (southern border, northern border) into the given double array.
     */
    fun loadBandBounds(utmLatZoneGiven: String, ds: DoubleArray?) {
        // The result lands in ds only when ds has exactly two slots.
        val doubles = if (ds == null || ds.size != 2) {
            DoubleArray(2)
        } else ds

        val utmLatZone = utmLatZoneGiven.uppercase(Locale.ROOT)
        var index: Int = -1
        for (i in bandLetters.indices) {
            if (bandLetters[i] == utmLatZone) {
                index = i
                break
            }
        }
        // Any value not in the table, such as A, I, Y or more than one letter, is rejected.
        if (index == -1) throw IllegalArgumentException("Illegal utmZone $utmLatZone")
        // For example, U is at index 16, giving 48 and 56.
        doubles[0] = bandBounds[index]
        doubles[1] = bandBounds[index + 1]
    }

    fun bandLetter(lat: Double): String {
        // Each band includes its lower bound and excludes its upper one, so 0 gives N and -0.5
        // gives M. Anything below -72 is C, and anything from 72 up is X.
        return if (lat < -72.0) "C"
        else if (lat < -64.0) "D"
        else if (lat < -56.0) "E"
        else if (lat < -48.0) "F"
        else if (lat < -40.0) "G"
        else if (lat < -32.0) "H"
        else if (lat < -24.0) "J"
        else if (lat < -16.0) "K"
        else if (lat < -8.0) "L"
        else if (lat < 0.0) "M"
        else if (lat < 8.0) "N"
        else if (lat < 16.0) "P"
        else if (lat < 24.0) "Q"
        else if (lat < 32.0) "R"
        else if (lat < 40.0) "S"
        else if (lat < 48.0) "T"
        else if (lat < 56.0) "U"
        else if (lat < 64.0) "V"
        else if (lat < 72.0) "W"
        else "X"
    }

    fun zoneNumber(lon: Double, lat: Double): Int {
        val band = bandLetter(lat)

        if (band == "V") {
            if (lon > 3.0 && lon <= 12.0) {
                return 32
            }
        } else if (band == "X") {
            // Because the 35 branch is tested first, longitudes above 31 up to 33 give 35, so 37
            // only covers above 33 up to 42.
            if (lon > 0.0 && lon <= 9.0) {
                return 31
            } else if (lon > 9.0 && lon <= 21.0) {
                return 33
            } else if (lon > 21.0 && lon <= 33.0) {
                return 35
            } else if (lon > 31.0 && lon <= 42.0) {
                return 37
            }
        }

        // Both branches compute lon / 6 + 31, and toInt truncates. For example, longitude 11.6
        // gives 32.93 and therefore zone 32, and longitude -3 gives 30.5 and therefore zone 30.
        var zone = if (lon < 0) {
            ((lon + 180) / 6) + 1
        } else {
            (lon / 6) + 31
        }
        // Only longitude 180 reaches 61 here, which wraps to zone 1.
        zone = if (zone.toInt() > 60) {
            zone - 60
        } else {
            zone
        }
        return zone.toInt()
    }

    fun utmSpecForZone(zone: Int, south: Boolean): String =
        buildString {
            append("+proj=utm +zone=").append(zone.toString())
            append(" ")
            if (south) append("+south ")
            // For example, zone 32 south gives +proj=utm +zone=32 +south +ellps=WGS84 +datum=WGS84
            // +units=m +no_defs.
            append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs")
        }


    /**
     * Longitude comes before latitude here, the reverse of checkRange and toUtm.
     */
    fun bboxForLatLon(lon: Double, lat: Double, reuseBBox: BBox84) {
        val zone = zoneNumber(lon, lat)
        zoneBounds(zone, bandLetter(lat), reuseBBox)
    }

    fun toLatLon(coord: Coordinate2, latLon: DoublePoint) {
        // The band letter decides the hemisphere; easting and northing go in as x and y, and
        // latLon receives longitude in x and latitude in y.
        utmToLatLon(utmSpecForZone(coord.zone, hemisphere(coord.band) == "S"), coord.easting, coord.northing,
            latLon)
    }

    fun parseUtmString(utms: String, latLon: DoublePoint) {
        val m = pattern.matcher(utms)
        // matches() requires the whole string to fit the pattern, so leading or trailing text is
        // rejected with IllegalArgumentException.
        if (!m.matches() || m.groupCount() < 4) throw IllegalArgumentException("Wrong format: $utms")
        val zone = m.group(1).toInt()
        val band = m.group(2)
        val easting = m.group(3).toDouble()
        val northing = m.group(4).toDouble()
        // For example, 32U 691000 5335000 yields zone 32 and the north hemisphere, because U is
        // not in the southern letter list.
        utmToLatLon(utmSpecForZone(zone, hemisphere(band) == "S"), easting, northing, latLon)
    }

    override fun parseCoordinate(coordinate: String, latLon: DoublePoint) {
        parseUtmString(coordinate, latLon)
    }

    private fun zoneBounds(zone: Int, band: String, box: BBox84?) {
        val res = if (box == null) BBox84() else box

        loadBandBounds(band, tmpBounds)
        val west = zoneLongitude(zone, band)
        val east = zoneLongitude(zone + 1, band)
        // Arguments go north, east, south, west. For zone 32 band U, the box spans 48 to 56 in
        // latitude and 6 to 12 in longitude.
        res.set(tmpBounds[1], east, tmpBounds[0], west)
    }

    /**
     * A single letter counts as south when it appears in this list, covering bands C to M plus A.
     */
    private fun hemisphere(zone: String?): String = if (zone!! in "ACDEFGHJKLM") "S" else "N"

    private fun zoneLongitude(zone: Int, band: String): Double {
        // Gives the western edge of a zone, for example -180 + 31 * 6 = 6 for zone 32. Band V
        // moves zone 32 to start at 3, and band X moves it to 9.
        var longitude = -180.0 + (zone - 1) * 6
        when (band) {
            "V" -> if (zone == 32) longitude -= 3
            "X" -> if (zone == 32) longitude += 3
        }
        return longitude
    }
}
