/*
 * Exports one track to KML on the IO dispatcher, then passes the file to
 * trackDatabase.launchGoogleEarth; an IOException during export and any exception during launch
 * are logged and swallowed.
 */
package app.db

import androidx.fragment.app.FragmentActivity
import app.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

internal class ExportTrackJob(
    private val trackDatabase: TrackDatabase,
    private val activity: FragmentActivity,
    private val trackId: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val exportFile = withContext(Dispatchers.IO) {
            try {
                trackDatabase.exportTrackToKml(activity, trackId)
            } catch (e: IOException) {
                AppLog.logError(e)
                null
            }
        }

        // A null file, as after a caught IOException, skips the launch.
        exportFile?.let {
            try {
                trackDatabase.launchGoogleEarth(activity, exportFile)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
    }
}
