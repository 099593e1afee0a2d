/*
 * Max and min helpers. The vararg forms fold from the first argument, so a single argument is
 * returned as is.
 */
package util.comparison

import kotlin.math.max
import kotlin.math.min

abstract class MinMaxUtils private constructor() : ComparisonsBase() {
    companion object {
        fun <T : Comparable<T>> maxOf(a: T, b: T): T {
            // On a tie, a is returned.
            return if (a >= b) a else b
        }

        fun maxOf(
            first: Float,
            vararg other: Float
        ): Float {
            return other.fold(first) { a, b -> max(a, b) }
        }

        fun maxOf(
            first: Int,
            vararg other: Int
        ): Int {
            return other.fold(first) { a, b -> max(a, b) }
        }

        fun minOf(
            first: Float,
            vararg other: Float
        ): Float {
            return other.fold(first) { a, b -> min(a, b) }
        }
    }
}
