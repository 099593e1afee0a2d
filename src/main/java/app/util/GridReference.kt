/*
 * Builds a grid reference string from the zone, easting and northing held by Coordinate2. toString
 * derives a column letter from zone and easting and a row letter from zone and northing through
 * the private LetterTables. It then joins the zone, suffix, letter pair and five-digit easting and
 * northing, with the separator between groups when it is non-null. The init block sets the
 * rounding mode and separator that each instance starts with.
 */
package app.util

import java.util.Hashtable

/**
 * Calculates the MGRS grid reference and provides it's string representation.
 *
 */
class GridReference : Coordinate2() {

    private class LetterTables {

        private val rowLetters: Hashtable<Int, String> = Hashtable()
        private val columnLetters: Hashtable<Int, String> = Hashtable()

        init {
            rowLetters[1] = "A"
            rowLetters[2] = "B"
            rowLetters[3] = "C"
            rowLetters[4] = "D"
            rowLetters[5] = "E"
            rowLetters[6] = "F"
            rowLetters[7] = "G"
            rowLetters[8] = "H"
            rowLetters[9] = "J"
            rowLetters[10] = "K"
            rowLetters[11] = "L"
            rowLetters[12] = "M"
            rowLetters[13] = "N"
            rowLetters[14] = "P"
            rowLetters[15] = "Q"
            rowLetters[16] = "R"
            rowLetters[17] = "S"
            rowLetters[18] = "T"
            rowLetters[19] = "U"
            rowLetters[20] = "V"
            rowLetters[21] = "W"
            rowLetters[22] = "X"
            rowLetters[23] = "Y"
            rowLetters[24] = "Z"

            columnLetters[0] = "V"
            columnLetters[1] = "A"
            columnLetters[2] = "B"
            columnLetters[3] = "C"
            columnLetters[4] = "D"
            columnLetters[5] = "E"
            columnLetters[6] = "F"
            columnLetters[7] = "G"
            columnLetters[8] = "H"
            columnLetters[9] = "J"
            columnLetters[10] = "K"
            columnLetters[11] = "L"
            columnLetters[12] = "M"
            columnLetters[13] = "N"
            columnLetters[14] = "P"
            columnLetters[15] = "Q"
            columnLetters[16] = "R"
            columnLetters[17] = "S"
            columnLetters[18] = "T"
            columnLetters[19] = "U"
            columnLetters[20] = "V"
        }

        /**
         * Rows cycle every 2,000,000 m of northing in 100,000 m steps, giving keys 1..20 for
         * non-negative northing. Example for zone 32 and northing 5,432,100: 5432100 % 2000000 =
         * 1432100, divided by 100000 is 14, plus 5 for the even zone is 19, then %20 = 19 and +1 =
         * 20, which maps to V. A key with no entry gives an empty string.
         */
        fun rowLetter(zone: Int, northing: Double): String {
            // rows repeat every 2000 km, even zones start 5 letters later
            val row = 1 + ((northing % 2000000 / 100000).toInt() + (if (zone % 2 == 0) 5 else 0)) % 20
            return rowLetters.get(row) ?: ""
        }

        /**
         * The index is (zone-1)%3*8 plus the whole 100,000 m steps of easting, looked up in
         * rowLetters. Example for zone 32 and easting 500,000: 31%3 = 1, times 8 is 8, plus 5 is
         * 13, which gives N. An index with no key yields an empty string.
         */
        fun columnLetter(zone: Int, easting: Double): String {
            // three sets of eight column letters (A-H, J-R, S-Z) cycle over the zones
            return rowLetters.get((zone - 1) % 3 * 8 + (easting / 100000).toInt()) ?: ""
        }
    }

    private val tables: LetterTables = LetterTables()

    override fun toString(): String {
        val north = toDouble(getNorthing())
        val east = toDouble(getEasting())

        val row = tables.rowLetter(getZone(), north)
        val column = tables.columnLetter(getZone(), east)

        // A short value is left-padded with zeros and then only the last five characters are kept.
        // So "123" becomes "00123", and "1432100" becomes "32100".
        var n = formatValue(getNorthing())
        if (n.length < 5) n = "00000$n"
        val ns = n.substring((n.length - 5))

        var e = formatValue(getEasting())
        if (e.length < 5) e = "0000$e"
        val es = e.substring((e.length - 5))

        val result = StringBuilder()
        result.append(zoneFormat.format(getZone()))
        result.append(getSuffix())
        // The separator goes between the zone plus suffix, the letter pair, the easting and the
        // northing, but only when it is non-null.
        if (getSeparator() != null) result.append(getSeparator())
        result.append(column)
        result.append(row)
        if (getSeparator() != null) result.append(getSeparator())
        result.append(es)
        if (getSeparator() != null) result.append(getSeparator())
        result.append(ns)
        return result.toString()
    }

    /**
     * Every instance starts with round rounding and an empty separator, so the groups run together
     * until a caller sets a different separator.
     */
    init {
        setRounding(Coordinate2.Rounding.round)
        setSeparator("")
    }
}
