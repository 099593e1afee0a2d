/*
 * Builds comparators that compare the values picked by each selector in turn, placing nulls before
 * non-null values. reverseOrder hands out the shared descending comparator cast to the needed
 * type.
 */
package util.comparison

import java.util.Comparator

abstract class ComparisonsBase protected constructor() {
    companion object {
        fun <T> compareBySelectors(
            vararg selectors: (T) -> Comparable<*>?
        ): Comparator<T> {
            // Zero selectors throw IllegalArgumentException.
            require(selectors.isNotEmpty())

            return Comparator<T> { a: T, b: T ->
                compareInOrder(a, b, selectors)
            }
        }

        private fun <K> compareInOrder(
            a: K,
            b: K,
            selectors: Array<out (K) -> Comparable<*>?>
        ): Int {
            selectors.forEach { sel ->
                val va = sel(a) as Comparable<Any?>?
                val vb = sel(b) as Comparable<Any?>?
                val cmp = compareNullable(va, vb)
                // The first selector that differs decides. For example, if the first keys are
                // equal and the second keys compare as 3 against 5, the result is negative.
                if (cmp != 0) return cmp
            }
            return 0
        }

        fun compareNullable(
            va: Comparable<Any?>?,
            vb: Comparable<Any?>?
        ) = when {
            // The identity check returns 0 when both values are null. Otherwise a single null
            // sorts first.
            va === vb -> 0
            va == null -> -1
            vb == null -> 1
            else -> va.compareTo(vb)
        }

        fun <T : Comparable<T>?> reverseOrder(): Comparator<T> {
            @Suppress("UNCHECKED_CAST")
            return ReverseOrderComparator as Comparator<T>
        }
    }
}
