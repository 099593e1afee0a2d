/*
 * Abstract source of random floats and bounded ints whose companion object forwards both calls to
 * a single platform-provided instance.
 */
package app.random

import app.platform.PlatformRandomProvider
import java.io.Serializable

abstract class RandomSource {

    abstract fun nextFloat(): Float

    abstract fun nextInt(bound: Int): Int

    // Delegates to the platform's default random source, created once
    companion object DefaultRandom : RandomSource(), Serializable {
        private val defaultInstance: RandomSource = PlatformRandomProvider.defaultRandom()

        override fun nextFloat(): Float {
            return defaultInstance.nextFloat()
        }

        /**
         * Handling of a non-positive bound is left to the delegate.
         */
        override fun nextInt(bound: Int): Int {
            return defaultInstance.nextInt(bound)
        }
    }
}
