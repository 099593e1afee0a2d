package app.wizard

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Copies the stream into a zip file in the cache directory. Returns the written file. **/
internal class ZipCacheWriter(
    private val context: Context,
    private val stream: InputStream
) : suspend (CoroutineScope) -> File {

    override suspend fun invoke(scope: CoroutineScope): File {
        // The name is fixed, so each call replaces the file written by the previous one.
        val file = File(context.cacheDir, "shapes_converted.zip")
        if (file.exists()) {
            file.delete()
        }
        // Both streams are closed when done, also on failure. The given stream is consumed and
        // cannot be reused.
        stream.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }
        return file
    }
}
