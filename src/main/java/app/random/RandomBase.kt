package app.random

import java.util.Random

/** A [RandomSource] that draws from a [java.util.Random] given by the subclass (kotlin's AbstractPlatformRandom). */
abstract class RandomBase : RandomSource() {
    abstract fun getRandom(): Random

    override fun nextFloat(): Float = getRandom().nextFloat()

    override fun nextInt(bound: Int): Int = getRandom().nextInt(bound)
}
