package app.random

import java.util.Random

/**
 * Keeps one [Random] per thread.
 */
class ThreadRandom : RandomBase() {
    private val randomHolder = RandomThreadLocal()

    /**
     * The returned Random belongs to the calling thread and is not shared with other threads.
     */
    override fun getRandom(): Random {
        return randomHolder.get()
    }
}
