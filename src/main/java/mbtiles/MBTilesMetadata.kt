package mbtiles

import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.model.BBox84
import java.io.File

/**
 * The metadata of an MBTiles database (table `metadata` with `name`/`value` rows, see the MBTiles
 * specification): name, bounds, zoom range. The zoom range falls back to the levels present in the
 * `tiles` table.
 */
class MBTilesMetadata(db: SQLiteDatabase, closeWhenRead: Boolean = false) {

    constructor(file: File) : this(SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY), true)

    private val values = HashMap<String, String>()

    /** The name of the tile set, if given. */
    val name: String?

    /** The bounds given in the metadata, null if missing or not readable. */
    val boundingBox: BBox84?

    val minZoom: Int

    val maxZoom: Int

    /** The tile size in pixels; MBTiles tiles are 256 pixels wide unless stated otherwise. */
    val tileSize: Int

    init {
        db.query("metadata", arrayOf("name", "value"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val key = c.getString(0) ?: continue
                values[key] = c.getString(1) ?: continue
            }
        }
        name = values["name"]
        boundingBox = values["bounds"]?.let { parseBounds(it) }

        var minZ = values["minzoom"]?.toIntOrNull()
        var maxZ = values["maxzoom"]?.toIntOrNull()
        if (minZ == null || maxZ == null) {
            db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                if (c.moveToFirst()) {
                    if (minZ == null && !c.isNull(0)) minZ = c.getInt(0)
                    if (maxZ == null && !c.isNull(1)) maxZ = c.getInt(1)
                }
            }
        }
        minZoom = minZ ?: 0
        maxZoom = maxZ ?: 18
        tileSize = values["tilesize"]?.toIntOrNull() ?: 256
        if (closeWhenRead) db.close()
    }

    /** The metadata's type ("baselayer" or "overlay"), description, version, tile format and bounds as given. */
    val type: String? get() = values["type"]
    val description: String? get() = values["description"]
    val version: String? get() = values["version"]
    val format: String? get() = values["format"]
    val bounds: String? get() = values["bounds"]

    /** The box to use when the metadata has no bounds: the whole world. */
    fun fallbackBox(): BBox84 = BBox84.world()

    companion object {
        /**
         * Parse MBTiles bounds "left,bottom,right,top" (WGS84 degrees).
         */
        private fun parseBounds(value: String): BBox84? {
            val parts = value.split(',').map { it.trim().toDoubleOrNull() }
            if (parts.size != 4 || parts.any { it == null }) return null
            val (west, south, east, north) = parts.map { it!! }
            return BBox84(north, east, south, west)
        }
    }
}
