/*
 * Exports one track from the track database into the app's cache directory, then saves that file
 * into the export folder beneath the app folder. The class is itself a suspend function over a
 * CoroutineScope, so it can be passed straight to launch as the block. Its result is whatever
 * FileUtils2.saveFile returns.
 */
package com.miberen.mapapp

import android.content.Context
import app.db.TrackDatabase
import app.resources.ResourceIdsH
import app.util.FileUtils2
import kotlinx.coroutines.CoroutineScope
import com.miberen.mapapp.FileShareHelper.ExportFormat

// Exports a single track into the cache dir and hands the file on to be saved
internal class ExportTrackCoroutine(
    private val context: Context,
    private val format: ExportFormat,
    private val trackId: Long,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val tracksDbAdapter = TrackDatabase.getOrCreate(context)
        val tmpDir = context.cacheDir
        val exportedFile =
            tracksDbAdapter.exportData(
                context,
                format,
                tmpDir,
                null,
                longArrayOf(trackId),
            )
        return FileUtils2.saveFile(
            context,
            exportedFile!!,
            context.getString(ResourceIdsH.appFolderName) + "/" + context.getString(ResourceIds2.exportFolderName),
        )
    }
}
