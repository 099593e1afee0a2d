/*
 * Turns raw base values (meters, meters per second, milliseconds, bytes, bits per second, degrees,
 * square meters) into Measure objects that pair a MeasureUnit with formatted text. The unit comes
 * from the global unitSystem (1 metric, 2 imperial, 3 nautical) or from a Style. Distance and area
 * pass through a unit picker (distanceUnit, areaUnit) when the Style has no unit, then through a
 * formatter chosen by system and unit. The unitSystem setter keeps defaultStyle in step, and calls
 * without a Style copy defaultStyle into the single shared sharedStyle. Most methods take an
 * optional reuse Measure to fill instead of creating one.
 */
package app.util

import android.content.Context
import org.apache.commons.lang3.StringUtils
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

object UnitFormatter {
    /**
     * In these patterns a '#' digit is dropped when it is zero and a '0' digit always prints.
     * Every pattern uses DecimalFormat's default half-even rounding and the default locale's
     * symbols. All of them are single instances shared by every caller.
     */
    private val roundedFormat = DecimalFormat("#0")
    private val oneDecimalFormat = DecimalFormat("#0.0")
    private val wholeNumberFormat = DecimalFormat("###")
    private val optionalTenthsFormat = DecimalFormat("###.#")
    private val optionalHundredthsFormat = DecimalFormat("##0.##")
    private val twoDecimalFormat = DecimalFormat("##0.00")
    private val integerFormat = DecimalFormat("##0")
    private val paddedIntegerFormat = DecimalFormat("###0")
    private val twoDigitFormat = DecimalFormat("00")

    // 1 = metric, 2 = imperial, 3 = nautical
    var unitSystem: Int = 1
        set(value) {
            // An invalid value throws before anything changes, so defaultStyle and the field can
            // never disagree.
            if (value != 1 && value != 2 && value != 3) {
                throw java.lang.IllegalArgumentException("Given type is not supported!")
            }
            // Calls that pass a null Style copy defaultStyle, so this line makes them follow the
            // new system.
            defaultStyle.system = value
            field = value
        }

    // 10 = degrees, 11 = mils
    var compassUnit: Int = 10
        set(value) {
            // formatAngle reads this value whenever its unit argument is -1.
            if (value != 10 && value != 11) {
                throw java.lang.IllegalArgumentException("Given compass unit is not supported!")
            }
            field = value
        }

    /**
     * Maps a unit to the system codes used by unitSystem and Style. Every unit not listed here
     * counts as metric (1), including degrees and mils.
     */
    fun getUnitType(unit: Measure.MeasureUnit): Int {
        return when (unit) {
            Measure.MeasureUnit.FOOT,
            Measure.MeasureUnit.YARD,
            Measure.MeasureUnit.MILE,
            Measure.MeasureUnit.MPH,
            Measure.MeasureUnit.AREA_SQUAREFOOT,
            Measure.MeasureUnit.AREA_ACRE,
            Measure.MeasureUnit.AREA_SQUAREMILE -> 2

            Measure.MeasureUnit.NAUTICAL_MILE,
            Measure.MeasureUnit.KNOTS,
            Measure.MeasureUnit.MILS_NAUTICAL -> 3

            else -> 1
        }
    }

    fun compassPoint(degrees: Float): String {
        val points = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // Each sector is 22.5 degrees wide and centered on its point. For example, 30 gives
        // ceil(18.75 / 22.5) = 1, which is NNE. Values below 11.25 give 0, and values above 348.75
        // give 16, which is out of range. The return line maps both of those cases to N.
        val index = ceil((MathUtils.floatMod(degrees, 360) - 11.25) / 22.5f).toInt()
        return if (index > 0 && index < points.size) points[index] else "N"
    }

    /**
     * Keeps only the leading digit at a factor of at least 10. With an order of 2 the factor is
     * 100, so 345 becomes 300. Results are always multiples of 10 or more.
     */
    private fun roundToSignificant(value: Double): Double {
        val order = MathUtils.orderOfMagnitude(value)
        val factor = 10.toDouble().pow(max(1, order))
        return Math.round(value / factor) * factor
    }

    /**
     * Passing m fills that Measure instead of a new one. With round set, the value is cut to
     * tenths before formatting. roundInput then picks a whole-number display over a one-decimal
     * display. For example, 10 m/s in metric is about 36, shown as "36.0".
     */
    fun formatSpeed(speedMs: Double, roundInput: Boolean, round: Boolean, m: Measure?): Measure {
        val result = m ?: Measure()
        var value = convertSpeed(speedMs)
        val unit = when (unitSystem) {
            2 -> Measure.MeasureUnit.MPH
            3 -> Measure.MeasureUnit.KNOTS
            else -> Measure.MeasureUnit.KMH
        }
        if (round) {
            value = Math.round(value * 10) / 10.0
        }
        return if (roundInput) result.withValue(unit, roundedFormat.format(value)) else result.withValue(unit, oneDecimalFormat.format(value))
    }

    private val timeFormat = SimpleDateFormat("HH:mm")
    /**
     * Formats with the JVM default time zone. sharedDate is one Date that every call overwrites
     * before formatting.
     */
    fun formatTimeOfDay(date: Long, reuse: Measure? = null): Measure {
        val m = if (reuse != null) reuse else Measure()
        sharedDate.time = date
        m.withValue(Measure.MeasureUnit.TIME_MOMENT_HH_MM, timeFormat.format(sharedDate))
        return m
    }

    /**
     * Only the two largest nonzero components are shown. For example, 90,061,000 ms is 1 day 1 h 1
     * min 1 s, which gives "01:01" as days:hours. Below one day it shows hours:minutes, and below
     * one hour it shows minutes:seconds.
     */
    fun formatDuration(durationMillis: Long, reuse: Measure? = null): Measure {
        val m = if (reuse != null) reuse else Measure()
        var remaining = durationMillis
        val days = (remaining / 86_400_000L).toInt()
        remaining %= 86_400_000L
        val hours = (remaining / 3_600_000L).toInt()
        remaining %= 3_600_000L
        val minutes = (remaining / 60_000L).toInt()
        remaining %= 60_000L
        val seconds = (remaining / 1_000L).toInt()
        if (days > 0) {
            m.withValue(Measure.MeasureUnit.TIME_DURATION_DD_HH, twoDigitFormat.format(days) + ":" + twoDigitFormat.format(hours))
            return m
        }
        if (hours > 0) {
            m.withValue(Measure.MeasureUnit.TIME_DURATION_HH_MM, twoDigitFormat.format(hours) + ":" + twoDigitFormat.format(minutes))
        } else m.withValue(Measure.MeasureUnit.TIME_DURATION_MM_SS, twoDigitFormat.format(minutes) + ":" + twoDigitFormat.format(seconds))
        return m
    }

    /**
     * Shows one decimal without pre-rounding, in the current unitSystem.
     */
    fun formatSpeedDefault(speedMs: Double, reuse: Measure? = null): Measure {
        return formatSpeed(speedMs, false, false, reuse)
    }

    fun formatSpeedOption(speedMs: Double, roundInput: Boolean, reuse: Measure? = null): Measure {
        return formatSpeed(speedMs, roundInput, false, reuse)
    }

    private val sharedDate = Date()
    /**
     * Always shows two fixed decimals. The value is not converted by unitSystem.
     */
    fun formatAcceleration(speedMs: Float, reuse: Measure? = null): Measure {
        val m = if (reuse != null) reuse else Measure()
        return m.withValue(Measure.MeasureUnit.ACCELERATIONS, twoDecimalFormat.format(speedMs))
    }

    /**
     * Imperial gives whole feet. Metric and nautical both give whole meters. Both add a ± prefix.
     */
    fun formatTolerance(tolerance: Float, reuse: Measure? = null): Measure {
        val m = if (reuse != null) reuse else Measure()
        if (unitSystem == 2) { // feet
            return m.withValue(Measure.MeasureUnit.FOOT, "±" + wholeNumberFormat.format(tolerance / 0.3048))
        }
        return Measure(Measure.MeasureUnit.M, "±" + wholeNumberFormat.format(tolerance))
    }

    fun formatAltitude(altitudeMeters: Double, reuse: Measure? = null): Measure {
        val m = if (reuse != null) reuse else Measure()
        // Nautical altitude uses feet, like imperial. Only metric uses meters.
        if (unitSystem == 2 || unitSystem == 3) { // feet
            return m.withValue(Measure.MeasureUnit.FOOT, wholeNumberFormat.format(altitudeMeters / 0.3048))
        }
        return m.withValue(Measure.MeasureUnit.M, wholeNumberFormat.format(altitudeMeters))
    }

    /**
     * An explicit unit of 11 gives mils; any other value except -1 gives degrees. Negative angles
     * are shifted up by whole turns: -30 becomes -30 + (0 + 1) × 360 = 330. Exactly 360 is not
     * reduced and stays 360.
     */
    fun formatAngle(angle: Float, reuse: Measure? = null, unit: Int = -1): Measure {
        val unit = if (unit == -1) compassUnit else unit
        val m = if (reuse != null) reuse else Measure()
        var angle = angle
        if (angle > 360) {
            angle %= 360
        } else if (angle < 0) { // on negative make abs and make positive
            angle = angle + ((-angle).toInt() / 360 + 1) * 360
        }
        if (unit == 11) {
            // 6400 mils make a full turn, so 90 degrees becomes 1600.
            return m.withValue(Measure.MeasureUnit.MILS_NATO_6400, paddedIntegerFormat.format(angle * (6400.0 / 360.0)))
        }
        return m.withValue(Measure.MeasureUnit.DEGREES, integerFormat.format(angle))
    }

    /**
     * Uses the same normalization as formatAngle, but returns only the whole-degree text.
     */
    fun formatDegreesText(angle: Float): String {
        var angle = angle
        if (angle > 360) {
            angle %= 360
        } else if (angle < 0) { // on negative make abs and make positive
            angle = angle + ((-angle).toInt() / 360 + 1) * 360
        }
        return integerFormat.format(angle)
    }

    fun formatBytes(sizeInBytes: Long, reuse: Measure = Measure()): Measure {
        var remaining = sizeInBytes
        var index = 0
        // Divides at most six times. Each step counts one more power of 1024 in index. Negative
        // sizes skip the loop and are printed raw as bytes.
        for (i in 0..5) {
            if (remaining < 1_024.toLong()) break
            remaining /= 1_024
            index++
        }
        when (index) {
            0 -> reuse.withValue(Measure.MeasureUnit.BYTES, sizeInBytes.toString())
            1 -> reuse.withValue(Measure.MeasureUnit.KILOBYTES, formatValue(sizeInBytes / 1_024.0, false))
            // 1,572,864 bytes gives index 2 and 1.5, so the text is "1.50" MB.
            2 -> reuse.withValue(Measure.MeasureUnit.MEGABYTES, formatValue(sizeInBytes / 1_024.0.pow(index.toDouble()), true))
            3 -> reuse.withValue(Measure.MeasureUnit.GIGABYTES, formatValue(sizeInBytes / 1_024.0.pow(index.toDouble()), true))
            4 -> reuse.withValue(Measure.MeasureUnit.TERABYTES, formatValue(sizeInBytes / 1_024.0.pow(index.toDouble()), true))
            else -> reuse.withValue(Measure.MeasureUnit.PETABYTES, formatValue(sizeInBytes / 1_024.0.pow(index.toDouble()), true))
        }
        return reuse
    }

    /**
     * Wraps formatBytes and passes the result to Measure.formatWithValue with the given Context.
     */
    fun formatBytesText(ctx: Context, sizeInBytes: Long): String {
        return formatBytes(sizeInBytes).formatWithValue(ctx)
    }

    /**
     * Rounds to hundredths first. It then formats into a 7-wide field with String.format, which
     * uses half-up rounding and the default locale. The trim removes the padding. Kilobytes use
     * zero decimals, so 1536 bytes (1.5) becomes "2".
     */
    private fun formatValue(value: Double, useTwoDecFormat: Boolean): String {
        val formattedValue = Math.round(value * 100) / 100.0
        return if (useTwoDecFormat) StringUtils.trim(String.format("%7.2f", formattedValue)).toString() else StringUtils.trim(String.format("%7.0f", formattedValue)).toString()
    }

    /**
     * File.length() returns 0 for a file that does not exist, so a missing file shows as 0 bytes.
     */
    fun formatFileSize(ctx: Context, f: File): String {
        return formatBytesText(ctx, f.length())
    }

    fun formatBitrate(bitrate: Double, reuse: Measure? = null): Measure {
        val m = if (reuse != null) reuse else Measure()
        val unit: Measure.MeasureUnit
        var value: Double
        // The integer part of log10, divided by 3, picks the thousands step. For example,
        // 2,500,000 gives 6 / 3 = 2, which is MBPS, shown as "2.5". Values under 1 truncate to 0
        // and stay in BPS. Anything at or above 10^12 falls into GBPS.
        when (log10(bitrate).toInt() / 3) {
            0 -> {
                value = bitrate
                unit = Measure.MeasureUnit.BPS
            }
            1 -> {
                value = bitrate / 1_000.0.pow(1.0)
                unit = Measure.MeasureUnit.KBPS
            }
            2 -> {
                value = bitrate / 1_000.0.pow(2.0)
                unit = Measure.MeasureUnit.MBPS
            }
            else -> {
                value = bitrate / 1_000.0.pow(3.0)
                unit = Measure.MeasureUnit.GBPS
            }
        }
        m.withValue(unit, oneDecimalFormat.format(value))
        return m
    }

    /**
     * Holds a system code, an optional fixed unit and a precise flag. When unit is null, the
     * distance and area formatters pick a unit and write it back into this object. A Style reused
     * across calls keeps that first choice.
     */
    class Style private constructor(var system: Int, var unit: Measure.MeasureUnit?) {
        var precise: Boolean = false

        constructor(system: Int) : this(system, null)

        /**
         * Builds a Style from a unit alone and takes its system code from getUnitType.
         */
        constructor(unit: Measure.MeasureUnit) : this(getUnitType(unit), unit)

        fun copyFrom(other: Style): Style {
            this.system = other.system
            this.unit = other.unit
            this.precise = other.precise
            return this
        }

        override fun toString(): String {
            val sb = StringBuilder()
            // A system of -1 leaves out the system name. A null unit prints as "null".
            if (system != -1) {
                sb.append(when (system) {
                    2 -> "Imperial"
                    3 -> "Nautical"
                    else -> "Metric"
                } + " ")
            }
            sb.append(unit)
            return sb.toString()
        }
    }

    /**
     * Its unit is never set here, so copies of it leave the unit choice to the formatters.
     */
    private val defaultStyle = Style(1)

    /**
     * Imperial uses feet below one mile (1609.344 m) and miles from there on; 1500 m gives FOOT.
     * Nautical always uses nautical miles. Metric switches from meters to kilometers at 1000 m.
     */
    private fun distanceUnit(distance: Double, system: Int): Measure.MeasureUnit {
        if (system == 2) {
            return when {
                (distance / 1_609.344) < 1 -> Measure.MeasureUnit.FOOT
                else -> Measure.MeasureUnit.MILE
            }
        } else if (system == 3) {
            return Measure.MeasureUnit.NAUTICAL_MILE
        }
        return when {
            distance < 1_000 -> Measure.MeasureUnit.M
            else -> Measure.MeasureUnit.KM
        }
    }

    fun convertSpeed(metersPerSecond: Double): Double {
        val multiplier = when (unitSystem) {
            // These multipliers turn m/s into mph (3600 / 1609.344) and into knots (3600 / 1852).
            2 -> 2.236936292054402
            3 -> 1.9438444924406046
            else -> 3.6f.toDouble()
        }
        return metersPerSecond * multiplier
    }

    /**
     * One instance is shared by formatDistanceWithUnits and by every null-Style path, and each
     * call overwrites its fields.
     */
    private val sharedStyle = Style(1)
    fun formatDistance(distance: Double, reuse: Measure? = null): Measure {
        return formatDistanceWithUnits(distance, false, reuse)
    }

    /**
     * Fills sharedStyle from the global unitSystem. With preciseFormat set, trailing zeros are
     * dropped on miles, nautical miles and kilometers.
     */
    fun formatDistanceWithUnits(distance: Double, preciseFormat: Boolean, reuse: Measure? = null): Measure {
        sharedStyle.unit = distanceUnit(distance, unitSystem)
        sharedStyle.system = unitSystem
        sharedStyle.precise = preciseFormat
        return formatDistanceWithStyle(distance, sharedStyle, reuse)
    }

    fun formatDistanceWithStyle(distance: Double, style: Style?, reuse: Measure? = null): Measure {
        // A null style copies defaultStyle into sharedStyle, which writes over whatever the last
        // caller left there.
        val style = style ?: sharedStyle.copyFrom(defaultStyle)
        val m = if (reuse != null) reuse else Measure()
        if (style.unit == null) {
            style.unit = distanceUnit(distance, style.system)
        }
        if (style.system == 2) {
            val mile = distance / 1_609.344
            // Any unit other than FOOT or YARD, including a metric one, shows as miles while the
            // system is 2. For example, 0.5 mile shows as "0.5" when precise and as "0.50"
            // otherwise.
            return when (style.unit) {
                Measure.MeasureUnit.FOOT -> {
                    val foot = distance / 0.3048
                    // Below 1000 ft up to two decimals are shown; from 1000 ft on, whole feet.
                    val formatter = if (foot < 1_000) optionalHundredthsFormat else wholeNumberFormat
                    m.withValue(Measure.MeasureUnit.FOOT, formatter.format(foot))
                }

                Measure.MeasureUnit.YARD -> m.withValue(Measure.MeasureUnit.YARD, optionalHundredthsFormat.format(distance / (0.914398416)))
                else -> m.withValue(Measure.MeasureUnit.MILE, if (style.precise) optionalHundredthsFormat.format(mile) else twoDecimalFormat.format(mile))
            }
        } else if (style.system == 3) {
            // This factor is 1/1852, the meters in one nautical mile.
            val nm = distance * 0.0005399568034557236
            return m.withValue(Measure.MeasureUnit.NAUTICAL_MILE, if (style.precise) optionalHundredthsFormat.format(nm) else twoDecimalFormat.format(nm))
        }
        return when (style.unit) {
            Measure.MeasureUnit.KM -> m.withValue(Measure.MeasureUnit.KM, if (style.precise) optionalHundredthsFormat.format(distance / 1_000) else twoDecimalFormat.format(distance / 1_000))
            else -> m.withValue(Measure.MeasureUnit.M, wholeNumberFormat.format(distance))
        }
    }

    /**
     * Works like formatDistanceWithStyle, except that feet, yards and meters pass through
     * roundToSignificant. Miles, nautical miles and kilometers are not rounded that way.
     */
    fun formatDistanceRounded(distance: Double, style: Style?, reuse: Measure? = null): Measure {
        val style = style ?: sharedStyle.copyFrom(defaultStyle)
        val m = reuse ?: Measure()
        if (style.unit == null) {
            style.unit = distanceUnit(distance, style.system)
        }
        if (style.system == 2) {
            val mile = distance / 1_609.344
            return when (style.unit) {
                Measure.MeasureUnit.FOOT -> m.withValue(Measure.MeasureUnit.FOOT, optionalHundredthsFormat.format(roundToSignificant(distance / 0.3048)))
                Measure.MeasureUnit.YARD -> m.withValue(Measure.MeasureUnit.YARD, optionalHundredthsFormat.format(roundToSignificant(distance / 0.914398416)))
                else -> m.withValue(Measure.MeasureUnit.MILE, if (style.precise) optionalHundredthsFormat.format(mile) else twoDecimalFormat.format(mile))
            }
        } else if (style.system == 3) {
            val nm = distance * 0.0005399568034557236
            return m.withValue(Measure.MeasureUnit.NAUTICAL_MILE, if (style.precise) optionalHundredthsFormat.format(nm) else twoDecimalFormat.format(nm))
        }
        return when (style.unit) {

            Measure.MeasureUnit.KM -> m.withValue(Measure.MeasureUnit.KM, if (style.precise) optionalHundredthsFormat.format(distance / 1_000) else twoDecimalFormat.format(distance / 1_000))
            else -> m.withValue(Measure.MeasureUnit.M, wholeNumberFormat.format(roundToSignificant(distance)))
        }
    }

    fun formatClock(time: Long, reuse: Measure? = null): Measure {
        val m = reuse ?: Measure()
        // Despite its name, millis holds whole seconds from here on.
        var millis = time / 1_000
        val hours = (millis / 3_600).toInt()
        millis -= hours * 3_600
        val minutes = (millis / 60).toInt()
        millis -= minutes * 60
        val seconds = millis.toInt()
        var text = StringBuilder()
        // Hours are not padded and never roll over into days. For example, 3,725,000 ms gives
        // "1:02:05"; under one hour the text is only minutes:seconds.
        if (hours > 0) {
            text.append(roundedFormat.format(hours)).append(":")
        }
        text.append(twoDigitFormat.format(minutes)).append(":")
                .append(twoDigitFormat.format(seconds))
        m.withValue(if (hours > 0) Measure.MeasureUnit.TIME_DURATION_HH_MM_SS else Measure.MeasureUnit.TIME_DURATION_MM_SS, text.toString())
        return m
    }

    /**
     * Zero parts before the seconds are left out. 3,605,000 ms gives "1h 5s", and 0 gives "0s".
     */
    fun formatDurationText(timeInMillis: Long): String {
        var millis = timeInMillis / 1_000
        val hours = (millis / 3_600).toInt()
        millis -= hours * 3_600
        val minutes = (millis / 60).toInt()
        millis -= minutes * 60
        val seconds = millis.toInt()
        val text = StringBuilder()
        if (hours > 0) {
            text.append(hours).append("h ")
        }
        if (minutes > 0) {
            text.append(minutes).append("m ")
        }
        text.append(seconds).append("s")
        return text.toString()
    }

    /**
     * Imperial uses square feet below one acre (4046.8564224 m²), square miles above one square
     * mile (2,589,988 m²), and acres in between. Hectares are never picked here; only a Style with
     * that unit set gets them.
     */
    private fun areaUnit(area: Double, system: Int): Measure.MeasureUnit {
        if (system == 2) {
            return when {
                area < 4_046.8564224 -> Measure.MeasureUnit.AREA_SQUAREFOOT
                area > 2_589_988 -> Measure.MeasureUnit.AREA_SQUAREMILE
                else -> Measure.MeasureUnit.AREA_ACRE
            }
        }
        return when {
            area < 1_000_000 -> Measure.MeasureUnit.AREA_QM
            else -> Measure.MeasureUnit.AREA_QKM
        }
    }

    /**
     * unitValue is always the Measure that gets filled. Nautical (system 3) falls through to the
     * metric units.
     */
    fun formatArea(area: Double, style: Style?, unitValue: Measure): Measure {
        val style = style ?: sharedStyle.copyFrom(defaultStyle)
        if (style.unit == null) {
            style.unit = areaUnit(area, style.system)
        }
        if (style.system == 2) {
            return when (style.unit) {
                Measure.MeasureUnit.AREA_SQUAREFOOT -> unitValue.withValue(Measure.MeasureUnit.AREA_SQUAREFOOT, optionalHundredthsFormat.format(area / 0.09290304))
                Measure.MeasureUnit.AREA_ACRE -> unitValue.withValue(Measure.MeasureUnit.AREA_ACRE, optionalHundredthsFormat.format(area / 4_046.8564224))
                else -> unitValue.withValue(Measure.MeasureUnit.AREA_SQUAREMILE, optionalHundredthsFormat.format(area / 2_589_988.0))
            }
        }
        return when (style.unit) {
            Measure.MeasureUnit.AREA_HECTAR -> unitValue.withValue(Measure.MeasureUnit.AREA_HECTAR, optionalHundredthsFormat.format(area / 10_000))
            Measure.MeasureUnit.AREA_QKM -> unitValue.withValue(Measure.MeasureUnit.AREA_QKM, optionalHundredthsFormat.format(area / 1_000_000))
            else -> unitValue.withValue(Measure.MeasureUnit.AREA_QM, optionalHundredthsFormat.format(area))
        }
    }

    /**
     * Calls formatDistanceWithStyle first, because it fills in style.unit when it is null. The
     * metric meter check after it depends on that unit.
     */
    fun formatDistanceDetailed(distance: Double, style: Style?, reuse: Measure? = null): Measure {
        val style = style ?: sharedStyle.copyFrom(defaultStyle)
        val m = reuse ?: Measure()
        formatDistanceWithStyle(distance, style, m)
        if (style.system == 1) {
            if (style.unit == Measure.MeasureUnit.M &&
                    !style.precise) {
                // Replaces the whole-meter text with up to one decimal, so 12.34 gives "12.3".
                m.withValue(Measure.MeasureUnit.M, optionalTenthsFormat.format(distance))
            }
        }
        return m
    }
}
