/*
 * Reads a zipped waypoint archive, turning its JSON waypoint list into WayPoint objects and
 * copying the photo files it references into the app cache directory. importStream passes the
 * stream to readZipWayPoints, which walks the zip entries once through readEntries. The "wp.atlwp"
 * entry is parsed by parseWayPoints, whose photo paths fill a shared asset list. A later
 * non-directory entry is written to the cache only if its name, minus the first path segment, is
 * in that list, so the JSON entry must come before its photos in the archive.
 */
package app.kml

import android.content.Context
import app.util.AppLog
import app.util.FileUtils2
import com.miberen.mapapp.model.WayPoint
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class AtloWaypointImporter : TrackImporter() {

    /**
     * Returns null when the key is absent, so callers can tell a missing photo list from an empty
     * one.
     */
    private fun parsePhotoPaths(obj: JSONObject): List<String>? {
        return if (obj.has("photoInfoPaths")) {
            val array = obj.getJSONArray("photoInfoPaths")
            (0 until array.length()).map { array.getString(it) }
        } else null
    }

    /**
     * Drops everything up to and including the first slash: "photos/a.jpg" gives "a.jpg",
     * "a/b/c.jpg" gives "b/c.jpg", and "a.jpg" stays unchanged.
     */
    private fun entryFileName(fullPath: String): String {
        val slash = fullPath.indexOf('/')
        return if (slash != -1) {
            fullPath.substring(slash + 1)
        } else fullPath
    }

    override fun importStream(
        ctx: Context,
        dCol: KmlDataCollection,
        stream: InputStream?,
        callback: ImportCallback?
    ) {
        // A null stream adds nothing to the collection.
        stream?.let {
            readZipWayPoints(ctx, it).forEach { wp -> dCol.add(wp) }
        }
    }

    fun readZipWayPoints(ctx: Context, inStream: InputStream): ArrayList<WayPoint> {
        val wpList = arrayListOf<WayPoint>()
        val cacheDir = ctx.cacheDir
        val assetList = mutableListOf<String>()

        // use closes the zip stream, and with it the caller's input stream, once every entry has
        // been read.
        ZipInputStream(inStream).use { zipInStream ->
            readEntries(zipInStream, cacheDir, wpList, assetList)
        }

        return wpList
    }

    private fun readEntries(
        zipInStream: ZipInputStream,
        cacheDir: File,
        wpList: MutableList<WayPoint>,
        assetList: MutableList<String>
    ) {
        while (true) {
            // nextEntry returns null after the last entry, which ends the loop.
            val zipEntry = zipInStream.nextEntry ?: break
            if (zipEntry.name == "wp.atlwp") {
                // The reader stops at the end of the current entry. It is left unclosed because
                // closing it would also close the zip stream and end the walk over the remaining
                // entries.
                val str = BufferedReader(InputStreamReader(zipInStream)).readText()
                val wps = parseWayPoints(JSONArray(str))
                wpList.addAll(wps.first)
                assetList.addAll(wps.second)
            } else if (!zipEntry.isDirectory) {
                val entryFile = entryFileName(zipEntry.name)
                // Assets named only by a wp.atlwp entry that comes later in the archive are not in
                // the list yet, so they are skipped.
                if (entryFile in assetList) {
                    AppLog.logDebug("AtloWaypointImporter: asset found: ${zipEntry.name}")
                    // The asset is written under its stripped name, so any subfolders after the
                    // first segment are kept below the cache directory.
                    val assetFile = File(cacheDir, entryFile)
                    // only write assets that stay inside the cache dir
                    if (assetFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                        FileUtils2.createDirectories(cacheDir, entryFile, false)
                        FileOutputStream(assetFile).use { assetOs ->
                            zipInStream.copyTo(assetOs)
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses each JSON object into a WayPoint and returns the waypoints paired with every photo
     * path found, in order and with duplicates kept. A missing name, lat, lon or timestamp makes
     * the getter throw, which aborts the whole array rather than skipping one entry.
     */
    fun parseWayPoints(wpJsonArray: JSONArray): Pair<List<WayPoint>, List<String>> {
        val wpList = mutableListOf<WayPoint>()
        val photoList = mutableListOf<String>()

        val length = wpJsonArray.length()
        for (i in 0 until length) {
            val jWp = wpJsonArray.getJSONObject(i)
            val tmpName = jWp.getString("name")
            val tmpDesc = if (jWp.has("desc")) jWp.getString("desc") else null
            val tmpLat = jWp.getDouble("lat")
            val tmpLon = jWp.getDouble("lon")
            val tmpTimestamp = jWp.getLong("timestamp")
            val hasAlt = jWp.has("alt")
            val tmpAlt = if (hasAlt) jWp.getDouble("alt").toFloat() else 0f
            val hasMapiconId = jWp.has("mapicon_id")
            val tmpIconId = if (hasMapiconId) jWp.getInt("mapicon_id") else 0
            // -1 marks an absent zoom, so an explicit zoom of -1 is also treated as absent.
            val tmpZoom = if (jWp.has("zoom")) jWp.getInt("zoom") else -1

            // Optional fields are applied only when present; otherwise WayPoint's own defaults
            // stay.
            val wp = WayPoint(tmpName, tmpLat, tmpLon, tmpTimestamp).apply {
                setDescription(tmpDesc)
                if (hasAlt) altitude = tmpAlt
                if (hasMapiconId) setType(tmpIconId)
                if (tmpZoom != -1) setZoomLevel(tmpZoom)
            }

            // An empty photo list adds no "img_path" extra and no assets.
            parsePhotoPaths(jWp)?.let { photoPaths ->
                if (photoPaths.isNotEmpty()) {
                    photoList.addAll(photoPaths)
                    wp.putExtra("img_path", photoPaths.toList())
                }
            }

            wpList.add(wp)
        }

        return Pair(wpList, photoList)
    }
}
