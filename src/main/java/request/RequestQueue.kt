package request

import RequestSystem
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A queue running the data requests of an app in the background. Created once per app by
 * `LayerProvider.getCachedSource` and shut down on release.
 */
class RequestQueue private constructor(private val executor: ExecutorService) {

    /**
     * The options applied to the following requests (see [applyQueryOptions]).
     */
    @Volatile
    var queryOptions: app.util.RequestOptions.Query? = null
        private set

    /**
     * Apply [options] to the following requests.
     */
    fun applyQueryOptions(options: app.util.RequestOptions.Query) {
        queryOptions = options
    }

    private val categories = java.util.concurrent.CopyOnWriteArrayList<RequestSystem.Category>()

    /**
     * Add a category of data this queue serves.
     */
    fun addCategory(category: RequestSystem.Category) {
        categories.add(category)
    }

    /**
     * The categories of the given [kind] this queue serves (none are registered in this flavour).
     */
    fun listFor(kind: RequestSystem.Category.Kind): List<RequestSystem.Category> = categories.filter { it.kind == kind }

    /**
     * Stop the queue: pending requests are dropped, running ones interrupted.
     */
    fun shutdown() {
        executor.shutdownNow()
    }

    companion object {
        /**
         * Create a queue that runs the requests one after the other on a single background thread.
         */
        @JvmStatic
        fun createDefaultRequestQueue(): RequestQueue {
            return RequestQueue(Executors.newSingleThreadExecutor())
        }
    }
}
