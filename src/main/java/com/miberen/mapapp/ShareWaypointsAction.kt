/*
 * When invoked, recursively deletes the photo thumbnails directory that PhotoHelper returns for
 * the activity.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.FileUtils2
import app.util.PhotoHelper

internal class ShareWaypointsAction(
    private val activity: WaypointDetailsActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Cleanup the thumbnails
        val photoThumbsDir = PhotoHelper.getThumbsDir(activity)
        FileUtils2.deleteRecursively(photoThumbsDir)
    }
}
