/*
 * Descending comparator that swaps the arguments. Its reversed() returns NaturalOrderComparator.
 */
package util.comparison

import java.util.Comparator

internal object ReverseOrderComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)

    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrderComparator
}
