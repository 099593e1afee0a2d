/*
 * Runs as a suspend function on a CoroutineScope: it walks the fragment's cache directory with a
 * collector and returns that collector once the walk ends.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.FileUtils2

/** Walks the cache directory and returns the collected tile statistics. */
internal class StateLoadContinuation(
    private val fragment: LayerCacheFragment
) : suspend (CoroutineScope) -> LayerCacheFragment.TileStatsCollector {

    override suspend fun invoke(scope: CoroutineScope): LayerCacheFragment.TileStatsCollector {
        // A new collector on each call keeps counts from earlier walks out.
        val collector = LayerCacheFragment.TileStatsCollector()
        FileUtils2.walkFiles(fragment.cacheDir, collector)
        return collector
    }
}
