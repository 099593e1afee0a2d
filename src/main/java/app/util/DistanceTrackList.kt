package app.util

/**
 * Distance track list comparator
 *
 * @param distDataKey The key for the distance value in the track meta data
 */
class DistanceTrackList(distDataKey: String) : ChainedComparator() {

    /**
     * Visibility flag first, then the value stored under distDataKey.
     */
    init {
        addComparator(ItemFlagComparator())
        addComparator(DistanceKeyFilter(distDataKey))
    }
}
