package app.route

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.NamedItem

/**
 * A recorded track with its position, type, color and polygon.
 */
class RecordedTrack(
    itemId: Long, name: String,
    val description: String?,
    val time: Long,
    val typeCode: Int,
    val latitude: Double,
    val longitude: Double,
    val color: Int,
    val polygon: ArrayList<AGeoPoint>
) : NamedItem(itemId, name, false) {

    /**
     * Codes are given explicitly, so reordering the constants does not change them.
     */
    enum class TrackType(val code: Int) {
        /** A linear path. */
        PATH(0),
        AREA(1)
    }
}
