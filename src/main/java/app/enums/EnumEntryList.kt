package app.enums

import java.io.Serializable
import kotlin.enums.EnumEntries

/**
 * Holds the given array without copying it, so a list index equals a constant's ordinal only when
 * the array lists the constants in declaration order.
 */
internal class EnumEntryList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        AbstractList.b(index, entries.size)
        return entries[index]
    }

    override fun contains(element: T): Boolean {
        val ordinal = element.ordinal
        // Checking identity at the ordinal's slot keeps this constant-time, and an ordinal outside
        // the array gives false instead of throwing.
        return ordinal in entries.indices && entries[ordinal] === element
    }


    /**
     * Returns the ordinal of the enum constant, or -1 if it is not part of this list.
     */
    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (ordinal in entries.indices && entries[ordinal] === element) ordinal else -1
    }


    /**
     * Enum constants occur only once, so this is the same as [indexOf].
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

}
