package R

import android.content.Context
import app.geo.features.FeatureCollection
import java.io.File

/**
 * Writes a [FeatureCollection] to a file.
 */
interface Exporter {
    fun write(ctx: Context, outFile: File, item: FeatureCollection): File
}
