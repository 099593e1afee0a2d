package app.util

import com.miberen.mapapp.model.NamedItem

/**
 * Comparator for [NamedItem]s by a numeric extra (e.g. a distance or length stored under [key]),
 * smallest value first. Items without the extra come last.
 *
 * @param key The key of the numeric extra, see [NamedItem.putExtra]
 */
open class DistanceKeyFilter(private val key: String) : Comparator<NamedItem> {

    override fun compare(item0: NamedItem, item1: NamedItem): Int {
        val v0 = (item0.getExtra(key) as? Number)?.toDouble()
        val v1 = (item1.getExtra(key) as? Number)?.toDouble()
        return when {
            v0 == null && v1 == null -> 0
            v0 == null -> 1
            v1 == null -> -1
            else -> v0.compareTo(v1)
        }
    }
}

/**
 * The same comparison by a numeric extra, under the name used for elevation/distance keys.
 */
class ElevationKeyFilter(key: String) : DistanceKeyFilter(key)
