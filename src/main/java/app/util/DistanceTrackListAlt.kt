package app.util

/**
 * An alternative distance track list comparator
 *
 * @param distDataKey The key for the distance value in the track meta data
 */
class DistanceTrackListAlt(distDataKey: String) : ChainedComparator() {

    init {
        addComparator(ItemFlagComparator())
        // Uses ElevationKeyFilter on distDataKey, where DistanceTrackList uses DistanceKeyFilter.
        addComparator(ElevationKeyFilter(distDataKey))
    }
}
