/*
 * Imports a photo from a Uri on the IO dispatcher through PhotoHelper.importJob, recording any
 * error the job reports through its lambda. It then passes the photo and an error message to the
 * callback: the exception's message, a fallback string when that is null, or null when no error
 * occurred.
 */
package app.util

import android.content.Context
import android.net.Uri
import com.miberen.mapapp.AppResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportTask(
    private val context: Context,
    private val callback: PhotoHelper.ImportCallback,
    private val uri: Uri,
    private val importAndScale: Boolean
) {
    suspend fun start() {
        var exception: Exception? = null
        val photo = withContext(Dispatchers.IO) {
            PhotoHelper.importJob(
                this@ImportTask.uri,
                this@ImportTask.context,
                this@ImportTask.importAndScale,
            ) {
                exception = it
            }
        }
        val errMsg = exception?.let {
            it.message ?: context.getString(AppResources.StringRes.photo_import_failed)
        }
        callback.onImported(photo, errMsg)
    }
}
