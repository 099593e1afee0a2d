package com.miberen.mapapp

import java.util.Calendar

class EtaCalculator(startTimeGiven: Long = System.currentTimeMillis()) {
    private var startTime = startTimeGiven
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * -1 means no estimate has been computed yet.
     */
    private var durationMillis: Long = -1L

    private fun currentEtaMillis(): Long {
        // Returns -1 until computeEta has run. After that it returns an absolute wall-clock time,
        // not a duration.
        return if (-1L == durationMillis) durationMillis else this.offsetFromNow(durationMillis)
    }

    fun offsetFromNow(offset: Long): Long {
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.timeInMillis = calendar.timeInMillis + offset
        return calendar.timeInMillis
    }

    /**
     * Update the duration estimate.
     *
     * @param distToGo remaining distance in meters.
     * @param speedInMPS Speed in m/s
     * @param speedupFactor any speedup factor. Use 0 to ignore.
     * @param reuse instance to fill, or null to create a new one.
     * @return the filled ETAInfo.
     */
    fun computeEta(distToGo: Double, speedInMPS: Double, speedupFactor: Double, reuse: ETAInfo?): ETAInfo {
        val result = reuse ?: ETAInfo()

        // For example, 1500 m at 5 m/s gives 300000 ms.
        durationMillis = (distToGo / speedInMPS * 1000).toLong()

        if (speedupFactor > 0) {
            // Factor 2 turns 300000 into 150000. A factor of 0 or less is ignored.
            durationMillis = (durationMillis / speedupFactor).toLong()
        }

        result.deltaTime = currentEtaMillis()
        // This field receives the duration in milliseconds.
        result.avgSpeed = durationMillis
        result.accuracy = ETAInfo.Accuracy.NORMAL
        result.etaMethod = ETAInfo.EtaMethod.SpeedAvg

        return result
    }

    fun getStartTime(): Long = startTime

    fun setStartTime(time: Long){
        startTime = time
    }
}
