/*
 * Copies the cities database from assets, then exports it as GPX into the shared directory. It
 * returns whatever exportGpx yields, which may be null.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.SharedFileHelper

class FileExportCoroutine(private val activity: TileMapActivity) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        val sharedDir = SharedFileHelper.getSharedDir(activity)
        val db = CitiesDatabase.copyDatabaseFromAssets(activity)

        return db.exportGpx(activity, sharedDir)
    }

}
