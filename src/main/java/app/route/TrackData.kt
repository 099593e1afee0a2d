package app.route

import com.miberen.mapapp.model.BBox84

/**
 * The fast-draw data of a track: one simplified [FdSegment] per track segment.
 *
 * @param trackId the id of the track
 */
class TrackData(val trackId: Long) {

    val segments = ArrayList<FdSegment>()

    /**
     * The bounds of all segments or `null` if there are none.
     */
    val bounds: BBox84?
        get() = if (segments.isEmpty()) null else BBox84().apply { segments.forEach { union(it.getBbox()) } }
}
