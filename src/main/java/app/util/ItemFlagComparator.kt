package app.util

import com.miberen.mapapp.model.NamedItem

/**
 * Compare the visibility flags of two items, visible items first.
 *
 * visible = 1
 * invisible = 0
 */
class ItemFlagComparator : Comparator<NamedItem> {

    override fun compare(item0: NamedItem, item1: NamedItem): Int {
        // Visible vs invisible gives -1, the reverse 1, equal flags 0, so visible items sort
        // first.
        return (if (item1.isVisible()) 1 else 0) - (if (item0.isVisible()) 1 else 0)
    }
}
