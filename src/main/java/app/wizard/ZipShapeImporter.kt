/*
 * Turns a zip of GeoJSON files into map layers for the shape import. invoke reads the entries in
 * order. A directory entry becomes the name prefix for the entries after it, and meta.json sets
 * the view model's layer name. Each parsed geojson entry is stored in vm.layersByShape under a
 * ShapeToImport, gets a TimedLocationItem in the import colour, and is added to the returned list.
 */
package app.wizard

import android.content.Context
import R.GeoJsonReader
import app.geo.Loader2
import app.util.AppLog
import app.util.optString
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.wizard.ShapeToImport
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Cuts the prefix by length only. Example: folder "roads/" and entry "roads/main.geojson" give
 * "main.geojson", then "main". With no folder, the full entry path is kept.
 */
private fun layerNameOf(folderName: String?, entry: ZipEntry): String {
    var layerName = if (folderName != null) {
        entry.name.substring(folderName.length)
    } else {
        entry.name
    }
    if (layerName.endsWith(".geojson")) {
        layerName = layerName.substring(0, layerName.length - 8)
    }
    return layerName
}

/** Reads the geojson entries of the zip file into layers and returns the shapes to import. **/
internal class ZipShapeImporter(
    private val tempFile: File,
    private val vm: ShapeImportViewModel2,
    private val context: Context,
    private val color: Long
) : suspend (CoroutineScope) -> ArrayList<ShapeToImport> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<ShapeToImport> {
        val result = ArrayList<ShapeToImport>()
        // Holds the most recent directory entry and applies to every later file entry.
        var folderName: String? = null

        ZipInputStream(FileInputStream(tempFile)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                val name = entry.name
                if (entry.isDirectory) {
                    folderName = name
                } else if (name == "meta.json") {
                    val meta = JSONObject(String(zis.readBytes(), Charsets.UTF_8))
                    // A missing key sets the layer name to an empty string.
                    vm.layerName.value = meta.optString("folderName", "")
                } else if (name.endsWith("geojson")) {
                    AppLog.log("zip entry: ${entry.name}")
                    val layer = Loader2.loadGeoJSON(GeoJsonReader(context), context, ByteArrayInputStream(zis.readBytes()), null)
                    // Entries that Loader2 cannot load are skipped, and nothing is added for them.
                    if (layer != null) {
                        val layerName = layerNameOf(folderName, entry)
                        val desc = ShapeToImport(layerName, layer.getDescription(context))
                        vm.layersByShape[desc] = layer
                        layer.mapContext = TimedLocationItem(-1, layerName, color)
                        result.add(desc)
                    }
                    zis.closeEntry()
                }
            }
        }

        return result
    }
}
