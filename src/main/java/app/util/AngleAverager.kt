package app.util

/**
 * This is a very simple implementation to calculate an average angle.
 *
 * @param size the number of values to remember.
 */
class AngleAverager(private val size: Int = 10) {

    /**
     * Each slot holds the cos and sin of one pushed angle, so the oldest pair can be subtracted
     * from the sum later.
     */
    private val buffer = Array(size) { arrayOf(FloatArray(2)) }
    private val sum = arrayOf(FloatArray(2))
    private var count: Int = 0
    private var index: Int = 0

    init {
        sum[0][0] = 0f
        sum[0][1] = 0f
    }

    /**
     * Push the current angle (in degrees). Calculates the cos and sin, adds it to the current sum
     * and returns the calculated average (in degrees).
     *
     * @param angleInDegree the angle in degrees
     * @return the current average in degrees
     */
    fun pushAngle(angleInDegree: Float): Float? {
        // The oldest pair must leave the sum before it is overwritten. Otherwise the sum would
        // keep values that are no longer in the buffer.
        if (count == size) { // buffer full, subtract oldest value (about to be replaced) first
            sum[0][0] -= buffer[index][0][0]
            sum[0][1] -= buffer[index][0][1]
        } else
            count++

        buffer[index][0][0] = Math.cos(Math.toRadians(angleInDegree.toDouble())).toFloat()
        buffer[index][0][1] = Math.sin(Math.toRadians(angleInDegree.toDouble())).toFloat()

        // update sum of all values in the buffer
        sum[0][0] += buffer[index][0][0]
        sum[0][1] += buffer[index][0][1]

        // update current buffer index
        index = (index + 1) % size

        // Angles are averaged as unit vectors, so the average works across the wrap. For example,
        // 350 and 10 give 0, not 180. The result lies in the range -180 to 180.
        return Math.toDegrees(Math.atan2(sum[0][1].toDouble(), sum[0][0].toDouble())).toFloat()
    }
}
