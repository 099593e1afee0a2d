package app.util

import com.miberen.mapapp.model.NamedItem

/**
 * Comparator for [NamedItem], sorting by descending id.
 *
 */
class ItemIdComparator : Comparator<NamedItem> {

    /**
     * Positive when item1 has the larger id, so higher ids sort first.
     */
    override fun compare(item0: NamedItem, item1: NamedItem): Int {
        return (item1.getId() - item0.getId()).toInt()
    }
}
