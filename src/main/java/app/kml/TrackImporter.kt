package app.kml

import android.content.Context
import android.net.Uri
import org.json.JSONException
import org.xml.sax.SAXException
import java.io.IOException
import java.io.InputStream

/**
 * Base class for importers of track files.
 */
abstract class TrackImporter {

    /**
     * The stream may be null, as openInputStream can return null.
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    abstract fun importStream(
        ctx: Context,
        collection: KmlDataCollection,
        stream: InputStream?,
        callback: ImportCallback?
    )

    /**
     * Imports the data from the file at the given [Uri].
     *
     * @param ctx The [Context] to be used.
     * @param collection The [KmlDataCollection] to fill with data.
     * @param uri The [Uri] of the file to import.
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    open fun importFromUri(
        ctx: Context,
        collection: KmlDataCollection,
        uri: Uri,
        callback: ImportCallback?
    ) {
        // Passed on as is; openInputStream returns null if the provider cannot supply the stream.
        val input = ctx.contentResolver.openInputStream(uri)
        importStream(ctx, collection, input, callback)
    }

    companion object {
    }
}
