/*
 * Writes a feature collection as GeoJSON text into the given file, replacing anything already
 * there, and returns that same file object.
 */
package R

import android.content.Context
import app.geo.features.FeatureCollection
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class GeoJsonFileExporter : Exporter {

    override fun write(ctx: Context, outFile: File, item: FeatureCollection): File {
        val data = item.toGeoJson().toString()
        BufferedWriter(OutputStreamWriter(FileOutputStream(outFile))).use {
            it.write(data)
        }
        return outFile
    }
}
