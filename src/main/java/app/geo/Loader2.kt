package app.geo

import android.content.Context
import R.GeoJsonReader
import app.geo.features.FeatureCollection
import app.geo.features.GdObjectType
import java.io.InputStream

/** Loads GeoJSON from a stream (the entries of a converted shape archive). */
object Loader2 {

    /** The features of the GeoJSON in [stream], null when it is no GeoJSON; [types] are left out. */
    fun loadGeoJSON(reader: GeoJsonReader, ctx: Context, stream: InputStream, types: List<GdObjectType>?): FeatureCollection? =
        reader.read(ctx, stream, types, null)
}
