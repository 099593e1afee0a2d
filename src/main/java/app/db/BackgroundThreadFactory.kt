/*
 * Creates non-daemon, minimum-priority threads in one thread group fixed at construction.
 */
package app.db

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class BackgroundThreadFactory internal constructor() : ThreadFactory {

    private val group: ThreadGroup

    private val threadNumber = AtomicInteger(1)

    private var securityManager: SecurityManager? = System.getSecurityManager()

    init {
        // The group comes from the security manager when one is installed, else from the
        // constructing thread's group.
        group = securityManager?.threadGroup ?: Thread.currentThread().threadGroup
    }

    override fun newThread(r: Runnable): Thread {
        // Names run 1, 2, 3 and so on; a stack size of 0 leaves the JVM default.
        return Thread(group, r, "${threadNumber.getAndIncrement()}", 0).apply {
            if (isDaemon) {
                isDaemon = false
            }
            priority = Thread.MIN_PRIORITY
        }
    }

}
