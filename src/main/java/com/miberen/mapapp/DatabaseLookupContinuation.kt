package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Reads the cache info from the layer's database, or scans the given file when the layer has no database. */
internal class DatabaseLookupContinuation(
    private val fragment: LayerCacheFragment,
    private val file: File
) : suspend (CoroutineScope) -> Any? {

    /**
     * The scope argument is not used; the lookup runs on whatever dispatcher the caller chose.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val db = fragment.tiledLayer?.database
        // The database takes precedence; the file is scanned only when there is no tiled layer or
        // it has no database.
        return if (db != null) fragment.readMBTilesInfoFor(db) else fragment.scanCacheDir(file)
    }
}
