/*
 * Converts latitude/longitude to MGRS text and back, handing the projection to UtmConverter and
 * the text layout to GridReference. Formatting goes through format, which projects into the reused
 * utmValues buffer and fills mgrsBuilder. Parsing goes parseCoordinate → parseInto, which turns
 * the input into a compact zone-band-column-row-ten-digit string, → toUtmString, which decodes
 * that with parseMgrs, applyZoneSet and loadBandData into a "zone band easting northing" UTM
 * string, → utmConverter.parseUtmString. applyZoneSet and loadBandData leave their results in
 * instance fields that toUtmString reads afterwards, so concurrent calls on one instance would
 * overwrite each other's values.
 */
package app.util

import app.route.DoublePoint
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * Converts coordinates between latitude/longitude, UTM (Universal Transverse Mercator) and MGRS (Military Grid Reference System).
 */
class MgrsConverter : LocationFormatter() {
    /**
     * Inclusive range of BANDS indexes allowed as the column letter in the current zone set;
     * applyZoneSet writes it and toUtmString checks against it.
     */
    private var bandStart = 0L
    private var bandEnd = 0L
    /**
     * Read from column 1 of the latitude band's BAND_TABLE row; a computed northing below it is
     * raised by 2,000,000 m.
     */
    private var minNorthingValue = 0.0
    /**
     * applyZoneSet sets this to 0 or 500,000 (1,000,000 or 1,500,000 for the CC, CD, BR and BN
     * codes), and toUtmString subtracts it from the row-letter northing.
     */
    private var falseEasting = 0.0
    /**
     * Read from column 4 of the band's BAND_TABLE row and added to the northing after the zone-set
     * offset.
     */
    private var baseNorthingValue = 0.0
    /**
     * Replaced only when validateParams accepts new parameters; applyZoneSet compares it against
     * CC, CD, BR and BN.
     */
    private var ellipsoidCode = "WE"

    private val utmConverter = UtmConverter()
    /**
     * Projection output buffer reused by every format call: index 0 holds the easting and index 1
     * the northing.
     */
    private val utmValues = DoubleArray(2)
    /**
     * A single builder serves all format calls, so a separator set through setSeparator applies to
     * every later result.
     */
    private val mgrsBuilder = GridReference()
    /**
     * Pads the scaled easting and northing to five digits, e.g. 12000.0 becomes 12000 and 340.0
     * becomes 00340.
     */
    private val digitFormat = DecimalFormat("00000")

    /**
     * The inverse of this flattening is about 298.26, which is inside the 250–350 range that
     * validateParams accepts, so ellipsoidCode stays "WE"; the returned code is not checked.
     */
    init {
        validateParams(
            6378137.0, 0.0033528128981864433,
            ellipsoidCode
        )
    }

    /**
     * Sets the column letter range and the row letter offset for the given zone.
     */
    private fun applyZoneSet(zoneSet: Long) {
        // Maps the zone to a set from 1 to 6: zone 33 gives 33 % 6 = 3, and zone 12 gives 0, which
        // becomes 6.
        var zoneSet_ = zoneSet
        zoneSet_ %= 6.toLong()
        if (zoneSet_ == 0L) {
            zoneSet_ = 6
        }
        // True for every code except CC, CD, BR and BN, so it is true with the default "WE".
        val centralMeridian = (ellipsoidCode.compareTo("CC") != 0 && ellipsoidCode.compareTo(
                "CD"
            ) != 0 && ellipsoidCode.compareTo("BR") != 0 && ellipsoidCode.compareTo(
                "BN"
            ) != 0)
        // Sets 1 and 4 allow columns A–H (0–7), sets 2 and 5 allow J–R (9–17, with O already
        // rejected by parseMgrs), and sets 3 and 6 allow S–Z (18–25).
        when (zoneSet_) {
            1L, 4L -> {
                bandStart = 0
                bandEnd = 7
            }

            2L, 5L -> {
                bandStart = 9
                bandEnd = 17
            }

            3L, 6L -> {
                bandStart = 18
                bandEnd = 25
            }
        }
        // Even sets get the larger offset: with the default code, zone 12 → set 6 → 500,000, and
        // zone 33 → set 3 → 0.
        falseEasting = if (centralMeridian) {
            if (zoneSet_ % 2 == 0L) 500000.0 else 0.0
        } else {
            if (zoneSet_ % 2 == 0L) 1500000.0 else 1000000.0
        }
    }

    /**
     * Loads the minimum and base northing of a latitude band.
     * @return 0 on success, 4 if the band is not valid
     */
    private fun loadBandData(bandIndex: Int): Long {
        var data: Long = 0
        // The band is a BANDS index. Each case subtracts the number of skipped letters (A and B,
        // then I, then O) to reach the BAND_TABLE row whose first value equals that index, e.g. N
        // (13) → row 10 and U (20) → row 16.
        when (bandIndex) {
            2, 3, 4, 5, 6, 7 -> {
                val row = BAND_TABLE[bandIndex - 2]
                minNorthingValue = row[1]
                baseNorthingValue = row[4]
            }

            9, 10, 11, 12, 13 -> {
                val row = BAND_TABLE[bandIndex - 3]
                minNorthingValue = row[1]
                baseNorthingValue = row[4]
            }

            15, 16, 17, 18, 19,
            20, 21, 22, 23,
                -> {
                val row = BAND_TABLE[bandIndex - 4]
                minNorthingValue = row[1]
                baseNorthingValue = row[4]
            }

            else -> {
                // A, B, I, O, Y, Z and any other value report 4 and leave both northing fields
                // unchanged.
                data = 4
            }
        }
        return data
    }


    /**
     * extract the grid reference, check the range and convert to line & col in one pass
     * @param mgrsValue the MGRS reference
     * *
     * @return the parsed reference, or null if it is not valid
     */
    private fun parseMgrs(mgrsValue: String): MgrsCoordinate? {
        // most of this looks complicated because it tolerates many variations of the input
        var bad = false
        var zoneNum = 0
        var bandNum = 0
        var colNum = 0
        var rowNum = 0
        var eastNum: Long = 0
        var northNum: Long = 0
        var precision = 0

        // skip leading spaces
        var ch = 0
        while (ch < mgrsValue.length && mgrsValue[ch] == ' ') {
            ++ch
        }
        val zoneStart = ch
        while (ch < mgrsValue.length && mgrsValue[ch].isDigit()) {
            ++ch
        }

        val zoneDigitCount = ch - zoneStart
        var colorking: MgrsCoordinate?
        when (zoneDigitCount) {
            // One or two digits give the zone, which must lie in 1..60, so "61" or "00" marks the
            // input bad.
            1, 2 ->                 // zone
            {
                val zoneStr = mgrsValue.substring(zoneStart, ch)
                zoneNum = zoneStr.toInt()
                bad = zoneNum !in 1..60
            }

            0 -> {
                bad = true // not clear why anyone would convert a location to grid reference without specifying the zone
            }

            else -> { // too long, zone stays 0
            }
        }

        // No spaces are skipped after the zone, so "33 UXP" fails here; parseInto strips them
        // before calling toUtmString.
        val bandStart = ch
        while (ch < mgrsValue.length && mgrsValue[ch].isLetter()) {
            ++ch
        }
        val bandCount = ch - bandStart
        // Exactly three letters are required: the latitude band, then the column and row of the
        // 100 km square, each stored as its BANDS index.
        if (bandCount == 3) {
            bandNum = BANDS.indexOf(mgrsValue[bandStart].uppercaseChar())
            colNum = BANDS.indexOf(mgrsValue[bandStart + 1].uppercaseChar())
            rowNum = BANDS.indexOf(mgrsValue[bandStart + 2].uppercaseChar())

            if (bandNum == BANDS_I || bandNum == BANDS_O) {
                bad = true
            }

            if (colNum == BANDS_I || colNum == BANDS_O) {
                bad = true
            }

            if (rowNum == BANDS_I || rowNum == BANDS_O) {
                bad = true
            }
        } else {
            bad = true
        }

        val squareStart = ch
        while (ch < mgrsValue.length && mgrsValue[ch].isDigit()) {
            ++ch
        }
        val numberDigitCount = ch - squareStart
        // check that there are an even number of digits or the string is too long
        if (numberDigitCount > 10 || numberDigitCount % 2 != 0) {
            bad = true

            // extract the grid square (the northing and easting strings)
        } else if (numberDigitCount > 0) {
            // Half the digits belong to each axis, e.g. "1234" gives easting 12 and northing 34.
            val shiftedValue = numberDigitCount shr 1
            val easting = mgrsValue.substring(squareStart, squareStart + shiftedValue).toInt()

            val northing = mgrsValue.substring(squareStart + shiftedValue, squareStart + shiftedValue + shiftedValue).toInt()

            // Scales to metres: two digits per axis give a factor of 10^3, so 12 becomes 12,000
            // and 34 becomes 34,000, while ten digits give a factor of 1; with no digits both
            // values stay 0 and precision is 0.
            val factor = 10.0.pow(5 - shiftedValue).toLong()

            eastNum = easting * factor
            northNum = northing * factor
            precision = shiftedValue
        }

        if (!bad) {
            colorking = MgrsCoordinate(zoneNum, bandNum, colNum, rowNum, eastNum.toDouble(), northNum.toDouble(), precision)
        } else {
            colorking = null
        }

        return colorking
    }

    /**
     * Validate and store the ellipsoid parameters and the ellipsoid code.

     * @param earthRadius         the radius of the ellipsoid
     * *
     * @param flattening          the flattening of the ellipsoid
     * *
     * @param ellipsoidCode       the ellipsoid code
     * *
     * @return error code: success (0), invalid ellipsoid radius (16), invalid flattening (32)
     */
    private fun validateParams(earthRadius: Double, flattening: Double, ellipsoidCode: String): Long {
        // Every branch replaces the initial 64, and only the success branch stores ellipsoidCode.
        var error: Long = 64
        if (earthRadius <= 0) {
            error = 16
        } else if (flattening == 0.0) {
            error = 32
        } else {
            val inverseFlattening = 1 / flattening
            // The inverse flattening must lie between 250 and 350; for example, 1/0.00335 ≈ 298.5
            // passes.
            if (inverseFlattening < 250 || inverseFlattening > 350) {
                error = 32
            } else {
                error = 0
                this.ellipsoidCode = ellipsoidCode
            }
        }
        return error
    }

    /**
     * A decoded reference: band, column and row are BANDS indexes, easting and northing are metres
     * within the 100 km square, and precision is the number of digits per axis.
     */
    private inner class MgrsCoordinate(val zone: Int, val band: Int, val column: Int, val row: Int, val easting: Double, val northing: Double, private val precision: Int) {

        override fun toString(): String {
            return "MGRS: " + this.zone + " " + BANDS[this.band] + " " + BANDS[this.column] + "" + BANDS[this.row] + " " + this.easting + " " + this.northing +
                    " (" + this.precision + ")"
        }
    }

    /**
     * coordinate formatting: mgrs -> latitude/longitude
     * @param mgrsValue    the MGRS reference
     * *
     * @param latLon    the WGS latitude/longitude coords
     */
    private fun parseInto(mgrsValue: String?, latLon: DoublePoint) {
        if (mgrsValue == null) {
            throw IllegalArgumentException("mgrs string may not be null!")
        }
        // format: zone band column row easting northing
        val mgrs = mgrsValue.uppercase(Locale.ROOT)
        val matcher = pattern.matcher(mgrs)
        if (!matcher.matches() || matcher.groupCount() < 5) {
            throw IllegalArgumentException("not a valid mgrs string: $mgrs")
        }

        val zones = matcher.group(1)
        val band = matcher.group(2)
        val column = matcher.group(3)
        val row = matcher.group(4)
        val easting = matcher.group(5)
        var northing: String? = null
        // groupCount reports the pattern's six groups whatever the input; group(6) is null when no
        // separate northing was given, and that selects the single-run path below.
        if (matcher.groupCount() > 5) {
            northing = matcher.group(6)
        }

        // Rebuilds the reference without spaces, e.g. "33u xp 1234" becomes "33UXP".
        val building = StringBuilder(zones)
                .append(band)
                .append(column)
                .append(row)
        val eastNorth = parseNumbers(easting!!, northing)!!
        // Digits per axis: a single run of four digits gives 2, while separate parts give the
        // easting's length.
        val digits = if (northing == null) easting.trim().length / 2 else easting.trim().length
        // Scales each axis up to five digits, with the digit count capped so the scale never drops
        // below 1; with 2 digits the scale is 1,000, so 12 and 34 become 12000 and 34000 and ready
        // is "33UXP1200034000".
        val scale = 10.0.pow(5 - digits.coerceAtMost(5))
        val ready = building
                .append(digitFormat.format(eastNorth[0] * scale))
                .append(digitFormat.format(eastNorth[1] * scale))
                .toString()

        // A rejection by parseMgrs or toUtmString surfaces as an IllegalArgumentException carrying
        // the uppercased input.
        val utm = this.toUtmString(ready) ?: throw IllegalArgumentException("not a valid mgrs string: $mgrs")
        utmConverter.parseUtmString(utm, latLon)
    }

    /**
     * Splits the easting/northing digits into two numbers.
     * @return the easting and northing, or null if they do not form a valid pair
     */
    fun parseNumbers(easting: String, northing: String?): DoubleArray? {
        var ret: DoubleArray? = null
        // Without a separate northing, the run is split in half, so "1234" gives [12.0, 34.0]; an
        // empty or odd-length run gives null.
        if (northing == null) {
            val length = easting.trim().length
            if ((length != 0) && (length % 2 == 0)) {
                val halflen = length shr 1
                val east = easting.substring(0, halflen)
                val north = easting.substring(halflen, length)
                try {
                    ret = doubleArrayOf(east.toDouble(), north.toDouble())
                } catch (ex: NumberFormatException) {
                    // A non-numeric half is logged, and the result stays null.
                    AppLog.logErrorTagged(ex)
                }
            }
        } else {
            val trimmed = easting.trim()
            val trimmed2 = northing.trim()

            val eastingLength = trimmed.length
            val northingLength = trimmed2.length
            // Separate parts must both be non-empty and of equal length, so "12 345" gives null.
            if (eastingLength != 0 && northingLength != 0 && ((eastingLength + northingLength) % 2 == 0) && (eastingLength == northingLength)) {
                ret = doubleArrayOf(trimmed.toDouble(), trimmed2.toDouble())
            }
        }
        return ret
    }

    /**
     * coordinate formatting: mgrs -> utm string

     * @param mgrsString the MGRS reference
     * *
     * @return the utm reference
     */
    fun toUtmString(mgrsString: String): String? {
        var utm: String? = null
        val coord = this.parseMgrs(mgrsString)
        if (coord != null) {
            // This must run before the column check, because it sets bandStart, bandEnd and the
            // offset for this zone.
            this.applyZoneSet(coord.zone.toLong())
            // Only rows A–V (0–21) are accepted, and a column outside the zone set's range leaves
            // utm null.
            if (coord.column >= this.bandStart && coord.column <= this.bandEnd && coord.row <= 21) {
                var northing = coord.row * 100000.0
                // The column's position within the set gives the square's easting: X (23) in set
                // 3, which starts at 18, gives 6 × 100,000 = 600,000.
                var easting = (coord.column - this.bandStart + 1) * 100000.0
                // In sets 2 and 5, letters after O (14) move back one position so that O is
                // skipped.
                if (this.bandStart == 9L && coord.column > 14) {
                    easting = easting - 100000
                }
                if (coord.row > 14) {
                    northing = northing - 100000
                }
                if (coord.row > 8) {
                    northing = northing - 100000
                }
                if (northing >= 2000000) {
                    northing = northing - 2000000
                }
                // An invalid band leaves utm null.
                if (this.loadBandData(coord.band) == 0L) {
                    // With the default code, sets 2, 4 and 6 first subtract 500,000, and a
                    // negative result wraps by adding 2,000,000.
                    northing -= this.falseEasting
                    if (northing < 0) {
                        northing += 2000000.0
                    }
                    // Band U adds a base of 4,000,000, turning 1,300,000 into 5,300,000; this
                    // equals U's minimum of 5,300,000, so the value is kept.
                    northing += this.baseNorthingValue
                    if (northing < this.minNorthingValue) {
                        northing += 2000000.0
                    }
                    try {
                        // The result reads "zone band easting northing" with Double formatting,
                        // e.g. "33 U 612000.0 5334000.0" for "33UXP1200034000".
                        utm = StringBuilder()
                                .append(coord.zone)
                                .append(" ")
                                .append(BANDS[coord.band])
                                .append(" ")
                                .append(easting + coord.easting)
                                .append(" ")
                                .append(northing + coord.northing)
                                .toString()
                    } catch (ex: Exception) {
                        return null
                    }
                }
            }
        }
        return utm
    }

    /**
     * Coordinate formatting: lat/lon -> mgrs

     * @param latitude  the latitude in decimal degrees
     * *
     * @param longitude the longitude in decimal degrees
     * *
     * @return the MGRS value
     */
    override fun format(latitude: Double, longitude: Double): String {
        // format: zone band column row easting northing
        utmConverter.checkRange(latitude, longitude)

        // The zone number is chosen from both coordinates, while the band depends on latitude
        // alone.
        val zone = utmConverter.zoneNumber(longitude, latitude)
        val band = utmConverter.bandLetter(latitude)

        // The flag passed here is true for southern latitudes.
        val spec = utmConverter.utmSpecForZone(zone, (latitude < 0))
        // Fills the shared utmValues buffer, which is read back on the next lines.
        utmConverter.projectFromWgs(spec, longitude, latitude, utmValues)
        val northing = utmValues[1]
        val easting = utmValues[0]

        mgrsBuilder.setPosition(zone, band, easting, northing)
        return mgrsBuilder.toString()
    }

    /**
     * Only the Location's latitude and longitude are used.
     */
    fun toMgrs(loc: android.location.Location): String = format(loc.latitude, loc.longitude)

    fun setSeparator(sep: String) {
        mgrsBuilder.setSeparator(sep)
    }

    /**
     * parse an mgrs coordinate

     * @param coordinate the mgrs value to parse
     * *
     * @param latLon receives the latitude/longitude
     */
    override fun parseCoordinate(coordinate: String, latLon: DoublePoint) {
        parseInto(coordinate, latLon)
    }

    /**
     * Checks only the pattern and the digit pairing, not the zone range or the letters:
     * "99UXP1234" passes here but fails in parseCoordinate, because parseMgrs rejects zone 99.
     */
    override fun isValid(coordinate: String?): Boolean {
        val result = if (!super.isValidInput(coordinate)) {
            false
        } else {
            // Unlike parseInto, this does not uppercase the input; the pattern is
            // case-insensitive, so lowercase letters still match.
            val matcher = pattern.matcher(coordinate!!)
            if (!matcher.matches() || matcher.groupCount() < 5) {
                // Error code 2 marks a pattern or digit-pairing failure, and 0 marks success.
                setErrorCode(2)
                false
            } else {
                val easting = matcher.group(5)
                var northing: String? = null
                if (matcher.groupCount() > 5) {
                    northing = matcher.group(6)
                }

                if (parseNumbers(easting!!, northing) == null) {
                    setErrorCode(2)
                    false
                } else {
                    setErrorCode(0)
                    true
                }
            }
        }
        return result
    }

    companion object {
        /**
         * A letter's position in this string is the number stored for band, column and row.
         */
        private const val BANDS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

        // the letters I and O are not used in grid references
        private const val BANDS_I = 8
        /**
         * The indexes of I (8) and O (14) in BANDS.
         */
        private const val BANDS_O = 14

        /**
         * loadBandData selects the row. Column 0 repeats the band's BANDS index, column 1 is the
         * minimum northing and column 4 is the base northing; those last two are the only values
         * read.
         */
        private val BAND_TABLE = arrayOf(doubleArrayOf(2.0, 1100000.0, -72.0, -80.5, 0.0), doubleArrayOf(3.0, 2000000.0, -64.0, -72.0, 2000000.0), doubleArrayOf(4.0, 2800000.0, -56.0, -64.0, 2000000.0), doubleArrayOf(5.0, 3700000.0, -48.0, -56.0, 2000000.0), doubleArrayOf(6.0, 4600000.0, -40.0, -48.0, 4000000.0), doubleArrayOf(7.0, 5500000.0, -32.0, -40.0, 4000000.0), doubleArrayOf(9.0, 6400000.0, -24.0, -32.0, 6000000.0), doubleArrayOf(10.0, 7300000.0, -16.0, -24.0, 6000000.0), doubleArrayOf(11.0, 8200000.0, -8.0, -16.0, 8000000.0), doubleArrayOf(12.0, 9100000.0, 0.0, -8.0, 8000000.0), doubleArrayOf(13.0, 0.0, 8.0, 0.0, 0.0),

                // we skip 14, it doesn't exist
                doubleArrayOf(15.0, 800000.0, 16.0, 8.0, 0.0), doubleArrayOf(16.0, 1700000.0, 24.0, 16.0, 0.0), doubleArrayOf(17.0, 2600000.0, 32.0, 24.0, 2000000.0), doubleArrayOf(18.0, 3500000.0, 40.0, 32.0, 2000000.0), doubleArrayOf(19.0, 4400000.0, 48.0, 40.0, 4000000.0), doubleArrayOf(20.0, 5300000.0, 56.0, 48.0, 4000000.0), doubleArrayOf(21.0, 6200000.0, 64.0, 56.0, 6000000.0), doubleArrayOf(22.0, 7000000.0, 72.0, 64.0, 6000000.0), doubleArrayOf(23.0, 7900000.0, 84.5, 72.0, 6000000.0)
        )

        /**
         * Compiled once on first use. The band letter is limited to A–X, the column and row accept
         * any letter, spaces between parts are optional, and the digits may come as one run or as
         * two parts.
         */
        private val pattern: Pattern by lazy {
            Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([A-Z]{1}) *([A-Z]{1}) *([0-9]{1,10})(?: *([0-9]{1,10}))?",
                Pattern.CASE_INSENSITIVE)
        }
    }
}
