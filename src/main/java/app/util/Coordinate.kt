/*
 * Holds one angle both as a signed decimal value and as degree, minute and second parts, formats
 * it as latitude or longitude text and parses it from text. Each constructor fills every field
 * through setDecimal or setDms, which derive one form from the other; parseDms and parseDecimal
 * feed those constructors. The sign field carries the hemisphere, so formatting prints absolute
 * parts and then a hemisphere letter.
 */
package app.util

import java.text.DecimalFormat
import kotlin.math.abs

/**
 * Helper class for coordinate oriented values.
 */
class Coordinate : ValidationState {

    /**
     * 1 = N(orth) / E(east)
     * -1 for  W(west) & S(outh)
     */
    private var sign: Int = 1

    /**
     * Signed after setDms but a magnitude after setDecimal, so getDegrees differs in sign between
     * the two paths for negative values.
     */
    private var degrees: Int = 0
    private var minutes: Double = 0.0
    private var seconds: Double = 0.0

    private var decimalValue: Double = 0.0

    /**
     * The format to format the coordinate values (degrees, minutes, seconds).
     */
    enum class DmsFormat {
        DEGMINSEC,
        DEGMIN,
        /**
         * Like DEGMINSEC, but seconds always get two integer and two fraction digits, e.g. 05.20.
         */
        DEGMINSEC_STEADY_LENGTH
    }

    /**
     * ctor using a decimal value.
     */
    constructor(decimal: Double) : super() {
        setDecimal(decimal)
    }

    /**
     * ctor using degrees/min/secs.
     */
    constructor(deg: Int, min: Double, sec: Double) : super() {
        setDms(deg, min, sec)
    }

    /**
     * Property initializers run before secondary constructor bodies, so this and precision are set
     * when a constructor reaches normalize.
     */
    private val roundingEnabled = true

    private val precision = 1

    /**
     * Carries a part that rounds up to 60 into the next unit: seconds of 59.96 round to 60.0,
     * become 0.0 and add one minute. Parts below 60 stay unrounded.
     */
    private fun normalize() {
        if (roundingEnabled) {
            var secs = MathUtils.roundToDecimals(this.seconds, precision)
            if (secs >= 60f) {
                this.seconds = MathUtils.roundToDecimals(secs % 60f, precision)
                secs /= 60f
                this.minutes += secs.toInt().toDouble()
            }

            var mins = MathUtils.roundToDecimals(this.minutes, precision)
            if (mins >= 60f) {
                this.minutes = MathUtils.roundToDecimals(mins % 60f, precision)
                mins /= 60f
                this.degrees += mins.toInt()
            }
        }
    }

    private fun setDms(deg: Int, min: Double, sec: Double) {
        sign = if (deg >= 0) 1 else -1
        degrees = deg
        minutes = min
        seconds = sec
        // For 12, 30, 0 this gives 12.5; zero degrees always yields sign 1, which parseDms
        // corrects afterwards.
        decimalValue = sign * (abs(deg) + (min + sec / 60) / 60)
    }

    /**
     * Get the degrees part of the value.
     */
    fun getDegrees(): Int {
        return degrees
    }

    /**
     * Format the minutes as required by the given format.
     */
    fun formatMinutes(type: DmsFormat): String {
        return when (type) {
            // Whole minutes only, e.g. 30.75 gives "30"; the other formats keep up to three
            // fraction digits.
            DmsFormat.DEGMINSEC -> minutesFormat.format(minutes.toInt())
            DmsFormat.DEGMIN -> minutesFormat.format(minutes)
            else -> minutesFormat.format(minutes)
        }
    }

    fun formatSeconds(): String {
        return secondsFormat.format(seconds)
    }

    /**
     * Appends absolute values only; callers add the hemisphere letter. For 12.5, DEGMIN gives
     * 12°30.000' and DEGMINSEC gives 12°30'0".
     */
    private fun appendFormatted(builder: StringBuilder, type: DmsFormat) {
        builder.append(degreesFormat.format(abs(degrees)))
        builder.append('\u00b0')
        if (type == DmsFormat.DEGMINSEC || type == DmsFormat.DEGMINSEC_STEADY_LENGTH) {
            builder.append(minutesFormat.format(abs(minutes.toInt())))
            builder.append("'")
            if (type == DmsFormat.DEGMINSEC) {
                builder.append(secondsFormat.format(abs(seconds)))
            } else {
                builder.append(secondsPadFormat.format(abs(seconds)))
            }
            builder.append("\"")
        } else if (type == DmsFormat.DEGMIN) {
            builder.append(minutesDecimalFormat.format(abs(minutes)))
            builder.append("'")
        }
    }

    fun formatLatitude(type: DmsFormat): String {
        val sb = StringBuilder()
        appendFormatted(sb, type)
        sb.append(if (sign < 0) "S" else "N")

        return sb.toString()
    }

    fun formatLongitude(type: DmsFormat): String {
        val sb = StringBuilder()
        appendFormatted(sb, type)
        sb.append(if (sign < 0) "W" else "E")

        return sb.toString()
    }

    /**
     * Get the decimal value.
     */
    fun getDecimalValue(): Double {
        return decimalValue
    }

    /**
     * Set a decimal value for this coordinate.
     * This is going to recalculate the components for degrees/minutes/seconds.
     */
    fun setDecimal(d: Double) {
        decimalValue = MathUtils.roundToDecimals(d, 6)
        // For -12.5 this gives degrees 12, sign -1, minutes 30.0 and seconds 0.0.
        degrees = abs(d.toInt())
        sign = if (d >= 0) 1 else -1
        minutes = (abs(d) - degrees) * 60
        seconds = (minutes - minutes.toInt()) * 60
        normalize()
    }

    companion object {
        private val fracFormat: DecimalFormat = DecimalFormat("##.0000")
        private val degreesFormat: DecimalFormat = DecimalFormat("###")
        private val minutesFormat: DecimalFormat = DecimalFormat("00.###")
        private val minutesDecimalFormat: DecimalFormat = DecimalFormat("0.000")
        private val secondsFormat: DecimalFormat = DecimalFormat("0.#")
        private val secondsPadFormat: DecimalFormat = DecimalFormat("00.00")

        /**
         * Create a `Coordinate` from a String.
         *
         * The String should look like this:
         *
         * `[N/S/W/E] DDD[ °]SS[[ ´]SS][[.SS] ["\]` = min; sec are optional!
         *
         * Missing parts result in <strong>dd="0"</strong>, <strong>min="0"</strong> &amp; <strong>sec="0.0"</strong>!
         * @param angle The angle value to parse
         * @return `Coordinate`
         */
        fun parseDms(angle: String): Coordinate {
            val tcla = angle.trim().lowercase()
            var sign = 1

            // Any 'w' or 's' anywhere in the text makes the whole value negative.
            var n = tcla.indexOf('w')
            if (n == -1) {
                n = tcla.indexOf('s')
            }
            if (n != -1) sign = -1

            AppLog.d("sign: $sign tcla: $tcla")

            var dd = 0
            var min = 0.0
            var sec = 0.0

            // Splits on every character other than digits, comma, period, minus and plus, so N 48°
            // 12' 30,5" yields 48, 12 and 30,5 among empty tokens that the loop skips.
            val tokens = angle.split("[^0-9,.\\-+]".toRegex()).dropLastWhile { it.isEmpty() }

            var hasDegrees = false
            var hasMinutes = false
            var hasSeconds = false

            for (token in tokens) {
                if (token.trim().isNotEmpty()) {
                    if (!hasDegrees) {
                        // A fractional first token such as 48.5 makes parseInt throw
                        // NumberFormatException; tokens after the third are ignored.
                        dd = Integer.parseInt(token)
                        hasDegrees = true
                        continue
                    }

                    if (!hasMinutes) {
                        min = token.replace(',', '.').toDouble()
                        hasMinutes = true
                        continue
                    }

                    if (!hasSeconds) {
                        sec = token.replace(',', '.').toDouble()
                        hasSeconds = true
                        continue
                    }
                }
            }

            val coordinate = Coordinate(sign * dd, min, sec)
            // With zero degrees, setDms sets sign to 1, so sign and value are flipped here; "S 0
            // 30" ends at -0.5.
            if (sign < 0 && dd == 0) {
                coordinate.sign = -1
                coordinate.decimalValue = -coordinate.decimalValue
            }
            return coordinate
        }

        /**
         * Parses a decimal coordinate.
         */
        fun parseDecimal(decimal: String): Coordinate {
            // Accepts a comma as the decimal separator; non-numeric text throws
            // NumberFormatException.
            return Coordinate(decimal.replace(',', '.').toDouble())
        }
    }

}
