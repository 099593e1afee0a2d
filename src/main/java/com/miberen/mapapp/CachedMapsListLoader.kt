package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the data for the cached maps list.
 */
internal class CachedMapsListLoader(private val activity: CachedMapsListActivity) : suspend (CoroutineScope) -> Any? {

    /**
     * The scope is not used. The result is returned as Any?, so callers must cast it.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return activity.bulkMan.queryDownloads()
    }
}
