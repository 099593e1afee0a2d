/*
 * Names the two ends of a route segment, with the string each end is stored as.
 */
package app.route

enum class SegmentType(val value: String) {

    StartSegment("start"),

    EndSegment("end");

    companion object {

        /**
         * Only the exact string "end" maps to EndSegment; null or any other string gives
         * StartSegment.
         */
        fun fromValue(s: String?): SegmentType {
            return if (s == EndSegment.value) EndSegment else StartSegment
        }
    }
}
