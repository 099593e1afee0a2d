package app.util

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Helper class for computing current day sunrise/sunset times of the given location.
 */
class SunTimes(private val latitude: Double, private val longitude: Double) {

    /**
     * The format uses the default time zone, the same one the Calendar values below are set in.
     */
    private val timeFormat = SimpleDateFormat("HH:mm")

    private var latRad: Double = 0.0

    private var riseHour: Double = 0.0
    private var setHour: Double = 0.0

    private var riseTime: Date? = null
    private var setTime: Date? = null

    constructor(loc: Location) : this(loc.latitude, loc.longitude)

    /**
     * Times are computed once, for the day of construction; the getters only reuse them.
     */
    init {
        compute()
    }

    private fun compute() {
        val cal = Calendar.getInstance()
        // The offset is converted from milliseconds to hours and includes daylight saving at this
        // instant. E.g. 7200000 ms gives 2.0.
        val offset = TimeZone.getDefault().getOffset(cal.time.time).toDouble() / (60 * 60 * 1000)

        val day = cal.get(Calendar.DAY_OF_YEAR).toDouble()

        latRad = latitude * (Math.PI / 180.0)
        // latRad must be set first, because hourAngle reads it.
        riseHour = riseHourAt(day)
        setHour = setHourAt(day)
        // Each 15 degrees of longitude is one hour, and east moves events earlier. E.g. longitude
        // 15 subtracts 1 hour before the zone offset is added.
        riseHour = riseHour - longitude / 15.0 + offset
        setHour = setHour - longitude / 15.0 + offset
    }

    private fun getRiseTime(): Date {
        if (riseTime == null) {
            val cal = Calendar.getInstance()
            // Only the hour and minute are replaced; the day and the current seconds remain. A
            // lenient Calendar rolls hours outside 0..23 into the next or previous day.
            val hour = floor(riseHour).toInt()
            cal[Calendar.HOUR_OF_DAY] = hour
            cal[Calendar.MINUTE] = ((riseHour - hour) * 60.0).toInt()
            riseTime = cal.time
        }

        return riseTime!!
    }

    private fun getSetTime(): Date {
        if (setTime == null) {
            val cal = Calendar.getInstance()
            val hour = floor(setHour).toInt()
            cal[Calendar.HOUR_OF_DAY] = hour
            cal[Calendar.MINUTE] = ((setHour - hour) * 60.0).toInt()
            setTime = cal.time
        }

        return setTime!!
    }

    /**
     * Get the time of sunset.
     * @return A human readable time of sunset.
     */
    fun getSetTimeText(): String {
        return timeFormat.format(getSetTime())
    }

    /**
     * Get the time of sunrise.
     * @return A human readable time of sunrise.
     */
    fun getRiseTimeText(): String {
        return timeFormat.format(getRiseTime())
    }

    /**
     * Calculates the sun declination for a given day of the year.
     *
     * @param day Day of year
     * @return sun declination in rad
     */
    private fun sunDeclination(day: Double): Double {
        return sin((day - 80.0856919827619) * 0.0169060504029192) * 0.409526325277017
    }

    private fun riseHourAt(day: Double): Double {
        return 12 - hourAngle(sunDeclination(day)) - equationOfTime(day)
    }

    private fun setHourAt(day: Double): Double {
        return 12 + hourAngle(sunDeclination(day)) - equationOfTime(day)
    }

    /**
     * Calculates the Hour angle.
     * @param sd Sun declination
     * @return Hour angle in hours
     */
    private fun hourAngle(sd: Double): Double {
        // acos gives NaN when its argument is outside -1..1, which then shows as 00:00.
        return acos((sin(-0.01454441043328608) - sin(latRad) * sin(sd)) / (cos(latRad) * cos(sd))) * 12.0 / Math.PI
    }

    /**
     * Calculates the Equation of time
     *
     * @param day Day of year
     * @return Equation of time (hour)
     */
    private fun equationOfTime(day: Double): Double {
        return sin(0.0336997028793971 * day + 0.465419984181394) * -0.170869921174742 -
            sin(day * 0.0178674832556871 - 0.167936777524864) * 0.129890681040717
    }

    companion object {

    }

}
