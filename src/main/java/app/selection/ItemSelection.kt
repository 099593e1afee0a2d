package app.selection

/**
 * A set of selected items in selection order. Two items count as the same when the [ItemEquality]
 * says so (e.g. same database id), so an item is held only once even if it is a different instance.
 */
class ItemSelection<T>(private val equality: ItemEquality<T>) : AbstractMutableCollection<T>() {

    /**
     * Decides whether two items are the same item.
     */
    interface ItemEquality<T> {
        fun equalsById(o0: T, o1: T): Boolean
    }

    private val items = ArrayList<T>()

    override val size: Int
        get() = items.size

    private fun indexOfItem(element: T): Int = items.indexOfFirst { equality.equalsById(it, element) }

    override fun contains(element: T): Boolean = indexOfItem(element) >= 0

    /**
     * Add [element] unless the same item is selected already.
     */
    override fun add(element: T): Boolean {
        if (contains(element)) return false
        items.add(element)
        return true
    }

    override fun remove(element: T): Boolean {
        val idx = indexOfItem(element)
        if (idx < 0) return false
        items.removeAt(idx)
        return true
    }

    override fun clear() {
        items.clear()
    }

    override fun iterator(): MutableIterator<T> = items.iterator()
}
