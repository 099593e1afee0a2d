package app.platform

import app.random.RandomSource
import app.random.ThreadRandom

/** The platform's default random source (kotlin's PlatformImplementations.defaultPlatformRandom): one Random per thread. */
object PlatformRandomProvider {
    fun defaultRandom(): RandomSource = ThreadRandom()
}
