package app.util

import android.content.Context
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Class to format dates in the user's default system formatting for date and time.
 */
class DateFormatter(ctx: Context) {

    /**
     * Both formats are taken from the system settings when the instance is created. Later settings
     * changes need a new instance.
     */
    private val timeFormat: java.text.DateFormat = android.text.format.DateFormat.getTimeFormat(ctx)
    private val dateFormat: java.text.DateFormat = android.text.format.DateFormat.getDateFormat(ctx)

    /**
     * formatDate and formatTime share this Date, so use one instance from one thread at a time.
     */
    private val date: Date = Date()

    fun formatDate(millis: Long): String {
        date.time = millis
        return dateFormat.format(date)
    }

    fun formatTime(millis: Long): String {
        date.time = millis
        return timeFormat.format(date)
    }

    /**
     * Parses the given date-string and returns its time in milliseconds.
     */
    fun parseDate(dateString: String): Long {
        // Throws ParseException when the string does not match the locale's date format.
        return dateFormat.parse(dateString).time
    }

    companion object {

        /**
         * The default format for date and time.
         */
        val dateTimeFormat: java.text.DateFormat =
            java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT
            )

        /**
         * Formats the given time in milliseconds according to the default format.
         */
        fun formatMillis(millis: Long): String {
            return formatDateTime(Date(millis))
        }

        /**
         * Formats the given [date] according to the default format.
         */
        fun formatDateTime(date: Date): String {
            return dateTimeFormat.format(date)
        }

        /** The date of [millis] in the default (medium) date format. */
        fun formatDate(millis: Long): String = java.text.DateFormat.getDateInstance().format(Date(millis))

        /** Now, in the default format for date and time. */
        fun now(): String = formatMillis(System.currentTimeMillis())

        fun nowString(): String {
            return formatTimestamp(System.currentTimeMillis())
        }

        fun formatTimestamp(millis: Long): String {
            // Fixed 24-hour pattern that sorts as text, independent of the user's date settings.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))
        }

        fun currentCompactTimestamp(): String {
            // Two-digit padding, e.g. 7 becomes "07".
            val nf = DecimalFormat("00")
            val c = Calendar.getInstance()
            // Result is yyyyMMdd-HHmm. Calendar months start at 0, hence the +1: index 2 prints as
            // "03".
            return (c.get(Calendar.YEAR).toString() + nf.format((c.get(Calendar.MONTH) + 1))
                    + nf.format(
                c.get(
                    Calendar.DAY_OF_MONTH
                )
            ) + "-" + nf.format(c.get(Calendar.HOUR_OF_DAY))
                    + nf.format(c.get(Calendar.MINUTE)))
        }
    }
}
