package R

import android.content.Context
import android.net.Uri
import app.geo.features.FeatureCollection
import app.kml.ImportCallback

/**
 * A generic loader for a [Uri].
 */
abstract class UriLoader : FeatureLoader {

    /**
     * Loading a [FeatureCollection] located at the provided [Uri].
     *
     * @param context the active context.
     * @param uri the data source.
     * @param tags optional metadata passed on to [parse].
     * @param callback optional callback passed on to [parse].
     *
     * @return the collection
     */
    override fun load(context: Context, uri: Uri, tags: List<*>?, callback: ImportCallback?): FeatureCollection {
        // openInputStream may return null; use then passes null to parse.
        val inputStream = context.contentResolver.openInputStream(uri)
        // use closes the stream even when parse throws.
        return inputStream.use { parse(context, it, tags, callback) }
    }
}
