package app.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parses and formats ISO-8601 date-times as used in GPX, KML and TCX files ("2024-05-01T12:30:00Z",
 * with optional fraction of seconds and an optional zone offset).
 */
object DateParser {

    private const val UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    private fun utcFormat(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Parse an ISO-8601 date-time.
     *
     * @throws ParseException if [dateString] is no ISO-8601 date-time
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parse(dateString: String): Date {
        var s = dateString.trim()
        if (s.isEmpty()) throw ParseException("empty date", 0)
        // normalise the zone: "Z" -> "+0000", "+01:00" -> "+0100", none -> UTC
        s = when {
            s.endsWith("Z") || s.endsWith("z") -> s.substring(0, s.length - 1) + "+0000"
            Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(s) -> s.substring(0, s.length - 3) + s.substring(s.length - 2)
            Regex("[+-]\\d{4}$").containsMatchIn(s) && s.indexOf('T') != -1 -> s
            s.indexOf('T') != -1 -> "$s+0000"
            else -> s
        }
        // the fraction of seconds is cut to milliseconds
        val fraction = Regex("\\.(\\d+)").find(s)
        if (fraction != null) {
            val digits = fraction.groupValues[1].padEnd(3, '0').substring(0, 3)
            s = s.replaceRange(fraction.range, ".$digits")
        }
        val pattern = when {
            s.indexOf('T') == -1 -> "yyyy-MM-dd"
            fraction != null -> "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
            else -> "yyyy-MM-dd'T'HH:mm:ssZ"
        }
        val fmt = utcFormat(pattern)
        fmt.isLenient = false
        return fmt.parse(s) ?: throw ParseException("invalid date: $dateString", 0)
    }

    /**
     * Same as [parse].
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseDate(dateString: String): Date = parse(dateString)

    /**
     * Format [millis] (UTC) as ISO-8601 date-time ("yyyy-MM-ddTHH:mm:ssZ").
     */
    @JvmStatic
    fun format(millis: Long): String = utcFormat(UTC_PATTERN).format(Date(millis))

    /**
     * Format [date] as ISO-8601 date-time.
     */
    @JvmStatic
    fun format(date: Date): String = utcFormat(UTC_PATTERN).format(date)

    /**
     * Same as [format].
     */
    @JvmStatic
    fun formatDateTime(millis: Long): String = format(millis)
}
