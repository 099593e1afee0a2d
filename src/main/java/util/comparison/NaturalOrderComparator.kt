/*
 * Ascending comparator whose reversed() returns ReverseOrderComparator.
 */
package util.comparison

import java.util.Comparator

internal object NaturalOrderComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>) = a.compareTo(b)

    override fun reversed(): Comparator<Comparable<Any?>> = ReverseOrderComparator
}
