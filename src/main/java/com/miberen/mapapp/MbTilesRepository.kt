package com.miberen.mapapp

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.AppLog
import java.io.IOException
import java.io.InputStream
import kotlin.math.pow

/**
 * Component to load and save tile data from and to an mbtile database.
 *
 * **Use with care!** No input parameter validation gets done here!
 *
 * The tile rows are stored with the origin at the bottom, so the rows used by the app
 * (origin at the top) have to be flipped when accessing the database.
 */
class MbTilesRepository {

    /**
     * Converts a EPSG:3857 tile for a location and zoom to an mbtiles tile bitmap.
     */
    fun loadBitmap(db: SQLiteDatabase, tx: Long, ty: Long, z: Int): Bitmap? {
        val tileData = loadTileData(db, tx, ty, z)
        return if (tileData != null) {
            // decodeByteArray also yields null for undecodable bytes, so null covers both a
            // missing and a corrupt tile.
            BitmapFactory.decodeByteArray(tileData, 0, tileData.size)
        } else null
    }

    fun loadBitmapForTile(db: SQLiteDatabase, tileReq: TileDescriptor) = loadBitmap(db, tileReq.tileX, tileReq.tileY, tileReq.zoom)

    /**
     * Load the tile data as byte array based on the given parameters for the projected tile.
     *
     * @param tx the x coordinate of the requested tile
     * @param originTy the y coord  with the origin at top  (as in EPSG:3857)
     * @param z the zoom factor for the tile
     * @return The byte array for the tile as stored in the given database, or null if there is none.
     */
    fun loadTileData(db: SQLiteDatabase, tx: Long, originTy: Long, z: Int) =
            queryTileData(db, tx, flipRow(originTy, z), z)

    /**
     * Expects the row already flipped to the bottom-origin scheme. Only the first matching row is
     * read.
     */
    fun queryTileData(db: SQLiteDatabase, tx: Long, mbtileRow: Long, z: Int): ByteArray? {
        return db.rawQuery(
                "select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?",
                arrayOf(tx.toString(), mbtileRow.toString(), z.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndexOrThrow("tile_data")
                return@use cursor.getBlob(idx)
            }
            return@use null
        }
    }

    /**
     * Convert the app coordinates using the origin tile scheme to MbTile
     * coordinates.
     *
     * @param tx the x coordinate of the requested tile
     * @param ty the y coord with the origin at top (as in EPSG:3857)
     * @param z the zoom factor for the tile
     *
     * @return a MBTileCoords instance
     */
    fun toMbTileCoords(tx: Long, ty: Long, z: Int) = MBTileCoords(tx, flipRow(ty, z), z)

    fun toMbTileCoords(tileReq: TileDescriptor) = toMbTileCoords(tileReq.tileX, tileReq.tileY, tileReq.zoom)

    /**
     * Flip the y coordinate
     */
    fun flipRow(yIn: Long, z: Int) = 2.0.pow(z.toDouble()).toLong() - yIn - 1

    /**
     * A data class for the mbtile coordinates which are actually the same
     * x,y,z coordinates but with y flipped.
     *
     * @param tx the x coordinate
     * @param ty the flipped y coordinate
     * @param z the zoom factor
     */
    data class MBTileCoords(val tx: Long, val ty: Long, val z: Int)

    /**
     * Get the number of tiles in the database.
     *
     * @return the number of tiles stored in the given database.
     */
    fun countTiles(db: SQLiteDatabase): Long {
        /**
         * Any error is logged and reported as 0, which looks the same as an empty table.
         */
        return try {
            return db.rawQuery("SELECT COUNT(*) FROM tiles", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    // only one row in cursor with the count
                    cursor.getLong(0)
                } else 0L
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            0L
        }
    }

    /**
     * Insert a tile into the open mbtiles database.
     *
     * @param db the mbtiles SQLiteDatabase instance
     * @param tileReq the tile request
     * @param tileBmpInputStream the tile bitmap as input stream to use for the insertion into the database
     * @return the tile data size in byte.
     */
    @Throws(IOException::class)
    fun insertTileStream(db: SQLiteDatabase, tileReq: TileDescriptor, tileBmpInputStream: InputStream) =
            insertTileData(db, tileReq, tileBmpInputStream.readBytes())

    /**
     * Insert a tile into the open mbtiles database.
     *
     * @param db the mbtiles SQLiteDatabase instance
     * @param tileReq the tile request
     * @param tileData the tile data (byte array) to use for the insertion into the database
     * @return the tile data size in byte.
     */
    fun insertTileData(db: SQLiteDatabase, tileReq: TileDescriptor, tileData: ByteArray): Int {
        val tileSize = tileData.size

        val coord = toMbTileCoords(tileReq)

        val cv = ContentValues()
        cv.put("zoom_level", coord.z)
        cv.put("tile_column", coord.tx)
        cv.put("tile_row", coord.ty)
        cv.put("tile_data", tileData)

        // Failures are logged, not thrown, so the caller cannot tell a failed insert from a
        // successful one.
        try {
            db.beginTransaction()
            try {
                // REPLACE overwrites an existing tile at the same zoom, column and row instead of
                // failing.
                db.insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }

        // The input size is returned even if the insert failed.
        return tileSize
    }

    /**
     * Check if the database has the given tile.
     *
     * @param db the mbtiles SQLiteDatabase instance
     * @param x the x coordinate of the requested tile
     * @param y the y coord with the origin at top (as in EPSG:3857)
     * @param z the zoom factor for the tile
     *
     * @return true if the table has the tile.
     */
    fun hasTile(db: SQLiteDatabase, x: Long, y: Long, z: Int): Boolean {
        // Flipped here because y arrives with the origin at the top.
        val mbtileRow = flipRow(y, z)
        val selectionArgs = arrayOf(z.toString(), x.toString(), mbtileRow.toString())
        return try {
            db.rawQuery("SELECT 1 FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?", selectionArgs).use { cursor ->
                return@use cursor.moveToFirst()
            }
        } catch (e: Exception) {
            // Query errors read as "tile absent".
            AppLog.logErrorTagged(e)
            return false
        }
    }
}
