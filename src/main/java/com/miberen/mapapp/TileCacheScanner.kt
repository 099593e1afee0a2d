package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.FileUtils2
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Collects the statistics of the tile cache directory; an error while walking the files
 * is stored in [errorHolder].
 */
internal class TileCacheScanner(
    private val activity: ManageLayersListFragmentActivity,
    private val errorHolder: AtomicReference<Exception?>
) : suspend (CoroutineScope) -> ManageLayersListFragmentActivity.DirStats {

    /**
     * The scope is not used. Stats gathered before a failure are still returned, so callers must
     * check errorHolder to know whether they are complete.
     */
    override suspend fun invoke(scope: CoroutineScope): ManageLayersListFragmentActivity.DirStats {
        val tilecacheDir = File(AppHelper.getBaseCacheDir(activity), "tilecache/")
        val stats = ManageLayersListFragmentActivity.DirStats(tilecacheDir)
        try {
            FileUtils2.walkFiles(tilecacheDir,
                FileCounter(stats)
            )
        } catch (e: Exception) {
            // The exception is kept for the caller instead of being thrown.
            errorHolder.set(e)
        }
        return stats
    }
}
