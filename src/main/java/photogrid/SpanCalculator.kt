package photogrid

import app.route.FloatPoint
import app.route.Vector2

/**
 * Chooses one of the span values 2, 4, 8 and 16 for a point, depending on the
 * directions from that point towards its neighbouring points.
 */
class SpanCalculator : SpanBase() {

    /**
     * This vector is reused across calls, so one instance must not compute spans concurrently.
     */
    private val center = Vector2()

    companion object {
        private val candidateSpans = arrayListOf(2, 4, 8, 16)
    }

    /** Returns the first span value from [candidateSpans] that isn't in [usedSpans]. */
    private fun firstFreeSpan(usedSpans: ArrayList<Int>): Int {
        for (span in candidateSpans) {
            if (!usedSpans.contains(span)) {
                return span
            }
        }
        // Not reached from calculateSpan, which marks at most two of the four spans as used.
        return 8 // default
    }

    /** Maps a span value to its opposite direction. */
    private fun rotateSpan(span: Int): Int {
        return when (span) {
            8 -> 2
            16 -> 4
            2 -> 8
            4 -> 16
            else -> 2
        }
    }

    /**
     * Maps the angle of [direction] to a span value, one value per 90° sector.
     */
    private fun spanForBearing(direction: Vector2): Int {
        val angle = direction.getAngleDegrees()
        return when {
            // Examples: 90° maps to 8, 180° to 16, 270° to 2, and 0° or 350° to 4.
            angle > 45f && angle <= 135f -> 8
            angle > 135f && angle <= 225f -> 16
            angle > 225f && angle <= 315f -> 2
            else -> 4
        }
    }

    /**
     * Calculates the span for the point [cp], given the optional vectors [from] and [to].
     * Both vectors are changed to their direction relative to [cp].
     *
     * If only one of them is given, the span opposite to its direction is returned.
     * If both are given, the first span not used by either direction is returned.
     */
    fun calculateSpan(cp: FloatPoint, from: Vector2?, to: Vector2?): Int {
        if (from == null && to == null) {
            return 8
        }

        center.set(cp.x, cp.y)

        val existingSpans = ArrayList<Int>()

        if (from != null) {
            // The caller's vectors are changed in place.
            from.subtract(center)
            existingSpans.add(spanForBearing(from))
        }

        if (to != null) {
            to.subtract(center)
            existingSpans.add(spanForBearing(to))
        }

        return when {
            existingSpans.size == 1 -> {
                // Only one direction available → use the opposite span
                rotateSpan(existingSpans[0])
            }
            // Both directions at 8 give 2. Directions at 8 and 2 give 4.
            existingSpans.size > 1 -> {
                // Multiple directions → find a span not used by any direction
                firstFreeSpan(existingSpans)
            }
            else -> {
                // Unreachable, because the null-null case returned early.
                8 // default
            }
        }
    }
}
