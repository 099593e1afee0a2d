package app.ranking

/**
 * Throws ClassCastException when compared with anything that is not a RankedItem.
 */
abstract class RankedItem : Comparable<Any> {
    abstract fun isLoaded(): Boolean

    abstract val tile: TileRank

    /**
     * Compare two ranks; if the tile ranks are equal and this item is not loaded while the other one is,
     * this item gets the higher rank.
     */
    open fun compareRank(other: RankedItem): Int {
        var rc = tile.compareTo(other.tile)
        // On equal tile ranks, an unloaded item sorts after a loaded one.
        if (rc == 0 && !this.isLoaded() && other.isLoaded()) rc = 1
        return rc
    }

    override fun compareTo(other: Any): Int {
        other as RankedItem
        return compareRank(other)
    }
}
