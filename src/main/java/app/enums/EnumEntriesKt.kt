package app.enums

import kotlin.enums.EnumEntries

/**
 * Returns a read-only [List] view of all elements of the given array of enum constants.
 *
 * The order of elements in the list is the same as in the array: `list[index] === array[index]`.
 */
fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> = EnumEntryList(entries)
