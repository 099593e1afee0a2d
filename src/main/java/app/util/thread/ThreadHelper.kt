package app.util.thread

/**
 * Helper to create and start [Thread]s.
 *
 * @param priority if > 0, this priority will be set.
 * @param daemon if true the thread created will be a daemon thread.
 * @param loader if provided, the thread contextClassLoader will be set to this.
 * @param name the thread name if provided.
 */
object ThreadHelper {

    /**
     * Creates and starts a [Thread] right away executing the block passed.
     *
     * Usage example:
     * ```
     * ThreadHelper.startThread {
     *   // do some work
     *  }
     * ```
     */
    fun startThread(
        start: Boolean = true,
        daemon: Boolean = false,
        loader: ClassLoader? = null,
        name: String? = null,
        priority: Int = -1,
        block: () -> Unit
    ): Thread {
        // The block runs on the new thread, not the caller's.
        val t = object : Thread() {
            override fun run() {
                block()
            }
        }

        if (daemon) t.isDaemon = true
        // A value of 0 or below keeps the inherited priority. Values above Thread.MAX_PRIORITY
        // throw.
        if (priority > 0) t.priority = priority
        if (name != null) t.name = name
        if (loader != null) t.contextClassLoader = loader
        // All settings are applied before start, because setDaemon throws once the thread is
        // running. With start = false the caller must start it.
        if (start) t.start()

        return t
    }
}
