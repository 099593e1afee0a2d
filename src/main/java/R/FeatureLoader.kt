package R

import android.content.Context
import android.net.Uri
import app.geo.features.FeatureCollection
import app.geo.features.GdObjectType
import app.kml.ImportCallback
import java.io.IOException
import java.io.InputStream

/**
 * Reads a [FeatureCollection] from a stream or a [Uri].
 */
interface FeatureLoader {

    fun load(context: Context, uri: Uri, tags: List<*>?, callback: ImportCallback?): FeatureCollection

    /**
     * @return the features, or null when the stream holds no readable data
     */
    fun read(ctx: Context, stream: InputStream?, types: List<GdObjectType>?, callback: ImportCallback?): FeatureCollection?

    /**
     * [read], failing with an [IOException] when nothing could be read.
     */
    fun parse(ctx: Context, stream: InputStream?, types: List<*>?, callback: ImportCallback?): FeatureCollection =
        read(ctx, stream, types?.filterIsInstance<GdObjectType>(), callback)
            ?: throw IOException("The file holds no readable GeoJSON")
}
