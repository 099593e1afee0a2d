/*
 * Packs waypoints into a zip. export first converts every item with waypointToJson into one JSON
 * array and writes it as the entry wp.atlwp. It then adds each existing photo file referenced by a
 * waypoint under photos/. The photo names listed in the JSON are bare file names, matching the
 * entry names in that folder.
 */
package app.kml

import android.content.Context
import app.util.AppLog
import com.miberen.mapapp.model.WayPoint
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Archive exporter for waypoints plus referenced files.
 * The exporter will zip the waypoints in JSON format
 * and possible referenced files from waypoint extras,
 * like photos.
 */
class WaypointArchiveExporter : BaseFileExporter() {

    private fun addFileToZip(zipFile: ZipOutputStream, file: File, level: Int, path: String?) {
        val len = file.length()
        FileInputStream(file).use { input ->
            writeZipEntry(zipFile, input, file.name, level, path, len)
        }
    }

    private fun writeZipEntry(
        zipFile: ZipOutputStream,
        input: InputStream,
        fileName: String,
        level: Int,
        path: String? = null,
        len: Long = -1
    ) {
        // With path "photos" and a file IMG1.jpg the entry becomes photos/IMG1.jpg; a null path
        // puts the file at the archive root.
        val target = path?.let { "$it/$fileName" } ?: fileName
        val ze = ZipEntry(target)
        zipFile.putNextEntry(ze)

        // The input is closed here, after its bytes are copied into the current entry and before
        // the entry is closed.
        input.use {
            it.copyTo(zipFile)
        }
        zipFile.closeEntry()
    }

    override fun export(ctx: Context, outFile: File, items: List<*>, settings: String?): File? {
        val ja = JSONArray()
        // All JSON is built before the zip is opened, so a JSONException returns null without
        // touching outFile. An item that is not a WayPoint fails the cast.
        try {
            items.forEach { item ->
                item as WayPoint
                ja.put(waypointToJson(item))
            }
        } catch (e: JSONException) {
            AppLog.logErrorTagged(e)
            return null
        }

        ZipOutputStream(FileOutputStream(outFile)).use { zipFile ->
            writeZipEntry(zipFile, ja.toString().toByteArray(Charsets.UTF_8).inputStream(), "wp.atlwp", ZipOutputStream.DEFLATED)
            // Photos are deduplicated by file name. If two waypoints reference photos with the
            // same name, only the first file is stored, and both JSON records point to that entry.
            val addedNames = HashSet<String>()
            items.forEach { item ->
                item as WayPoint
                if (item.hasExtra("wp_photo_file")) {
                    // A file that does not exist is skipped here, just as waypointToJson leaves it
                    // out of photoInfoPaths.
                    val file = item.getExtra("wp_photo_file") as File?
                    if (file != null && file.exists() && addedNames.add(file.name)) {
                        addFileToZip(zipFile, file, ZipOutputStream.STORED, "photos")
                    }
                }
            }
        }

        return outFile
    }

    /**
     * Converts the given waypoint to JSON.
     */
    @Throws(JSONException::class)
    fun waypointToJson(waypoint: WayPoint): JSONObject {
        val json = JSONObject()
        json.put("name", waypoint.getName())
        json.put("desc", waypoint.getDescription())
        json.put("mapicon_id", waypoint.getType())
        json.put("zoom", waypoint.getZoomLevel())
        // alt is written only when the waypoint has an altitude, so readers must treat it as
        // optional.
        if (waypoint.hasAltitude()) {
            json.put("alt", waypoint.altitude)
        }
        waypoint.getLocation().also { loc ->
            json.put("lat", loc.latitude)
            json.put("lon", loc.longitude)
            json.put("timestamp", loc.time)
        }

        if (waypoint.hasExtra("wp_photo_file")) {
            val file = waypoint.getExtra("wp_photo_file") as File?
            if (file != null && file.exists()) {
                val ja = JSONArray()
                ja.put(file.name)
                json.put("photoInfoPaths", ja)
            }
        }

        return json
    }

    /**
     * Converts the given [WayPoint]s to JSON.
     */
    fun waypointsToJson(wps: List<WayPoint>): JSONObject {
        // Wraps the array under the key waypoints. export writes the bare array, not this object.
        val ja = JSONArray()
        wps.forEach { wp ->
            ja.put(waypointToJson(wp))
        }

        val json = JSONObject()
        json.put("waypoints", ja)

        return json
    }

    companion object {
    }

}
