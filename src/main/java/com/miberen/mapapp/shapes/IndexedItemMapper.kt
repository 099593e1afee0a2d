package com.miberen.mapapp.shapes

/**
 * Takes the item at the given index of [items], passes it to the [transform] function and returns the result
 *
 */
class IndexedItemMapper<T>(
    private val transform: (Any?) -> T,
    private val items: List<Any?>
) : (Int) -> T {

    /**
     * index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): T {
        return transform(items[index])
    }
}
