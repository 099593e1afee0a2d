package app.ranking

/** The rank of a tile job: a smaller [distance] (in tiles, to the view's centre) comes first. */
class TileRank(val distance: Long) : Comparable<TileRank> {
    override fun compareTo(other: TileRank): Int = distance.compareTo(other.distance)
}
