/*
 * Keeps up to ten route results keyed by request string, evicting the least recently used.
 */
package app.routing

import androidx.collection.LruCache

class RouteCache {
    private val cache = LruCache<String, RouteResult>(10)

    fun getCached(request: String): RouteResult? {
        return cache[request]
    }

    fun putCached(request: String, result: RouteResult) {
        cache.put(request, result)
    }
}
