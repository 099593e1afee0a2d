package selection

/**
 * The selected items of a folder list, in selection order; an item is held once, two items count as the same when
 * the [ItemEquality] says so (e.g. the same database id).
 */
class ItemSelection<T>(private val equality: ItemEquality) : ArrayList<T>() {

    constructor(items: Collection<T>, equality: ItemEquality) : this(equality) {
        addAll(items)
    }

    /** Decides whether two items are the same item. */
    interface ItemEquality {
        fun areEqual(o1: Any?, o2: Any?): Boolean
    }

    override fun indexOf(element: T): Int = indexOfFirst { equality.areEqual(it, element) }

    override fun contains(element: T): Boolean = indexOf(element) >= 0

    override fun add(element: T): Boolean {
        if (contains(element)) return false
        return super.add(element)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        var changed = false
        for (e in elements) changed = add(e) || changed
        return changed
    }

    override fun remove(element: T): Boolean {
        val idx = indexOf(element)
        if (idx < 0) return false
        removeAt(idx)
        return true
    }
}
