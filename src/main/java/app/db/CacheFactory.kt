/*
 * A function object that builds a new SearchManager from the given Context on each call.
 */
package app.db

import android.content.Context

internal object CacheFactory : (Context) -> SearchManager {
    override fun invoke(context: Context): SearchManager {
        return SearchManager(context)
    }
}
