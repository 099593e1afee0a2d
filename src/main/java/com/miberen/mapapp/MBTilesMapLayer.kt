/*
 * Tile layer backed by an MBTiles SQLite file. initialize opens the file named by the builder's
 * tilePath read-only and keeps the database. It then reads the file's metadata to set the zoom
 * range and bounds. A missing path or file is reported to messageLog and stops setup. createSource
 * wraps a given file in an MbTilesLayer.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import mbtiles.MBTilesMetadata
import java.io.File
import com.miberen.mapapp.R.string as StringRes

abstract class MBTilesMapLayer : TileLayerSpec(), TileLayerFactory {

    override var database: SQLiteDatabase? = null
    private var mbTiles: MBTilesMetadata? = null

    /**
     * These initializers run while mbTiles is still null, so both levels start at 0 until
     * initialize reads the metadata.
     */
    override var minZoomLevel = mbTiles?.minZoom ?: 0
    override var maxZoomLevel = mbTiles?.maxZoom ?: 0

    private val extensions = arrayOf(".mbtiles")
    private val formatName = "MBTiles"

    init {
        storageType = StorageType.MBTile
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, messageLog: MessageLog?) {
        super.initialize(ctx, initConfig, messageLog)

        // A config that is not a TileLayerSpecBuilder ends setup silently after the base
        // initialization.
        val tlSpec = initConfig as? TileLayerSpec.TileLayerSpecBuilder ?: return

        tlSpec.tilePath?.also { filePath ->
            val mbtilesFile = File(filePath)

            if (mbtilesFile.exists().not()) {
                messageLog?.addError(ctx.getString(StringRes.error), "The give file does not exist!")
                return
            }

            val db = SQLiteDatabase.openDatabase(mbtilesFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            database = db

            val mbTiles = MBTilesMetadata(db).also { m ->
                mbTiles = m
            }

            // fallbackBox supplies the bounds when the metadata has no bounding box.
            val bb = mbTiles.boundingBox ?: mbTiles.fallbackBox()

            minZoomLevel = mbTiles.minZoom
            maxZoomLevel = mbTiles.maxZoom
            applyBounds(bb)

        } ?: run {
            messageLog?.addError(ctx.getString(StringRes.error), "The file is null")
        }
    }

    override fun getName(): String = formatName

    /**
     * Returns the supported file extensions.
     */
    override fun getSupportedExtensions(): Array<String> {
        return extensions
    }

    override fun createSource(ctx: Context, mapFile: File, projectionRegistry: EpsgProjections): MapItem = MbTilesLayer(mapFile)
}
