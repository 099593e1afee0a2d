package com.miberen.mapapp

import com.miberen.mapapp.model.BBox84
import mbtiles.MbTilesDatabase
import java.io.File

/**
 * A [MapItem] based on a .mbtiles database.
 */
class MbTilesLayer(mbTilesFile: File) : MapItem() {

    private var mbTiles: MbTilesDatabase? = null
    private var status: TileLayerFactory.LayerOption

    init {
        try {
            mbTiles = MbTilesDatabase(mbTilesFile)
            status = TileLayerFactory.LayerOption()
        } catch (e: Exception) {
            status = TileLayerFactory.LayerOption(false, e.message)
        }
    }


    override val zoom: Int
        get() = mbTiles?.maxZoom ?: -1

    override val boundingBox: BBox84
        get() = mbTiles?.boundingBox ?: BBox84.world()

    override val label: String?
        get() = mbTiles?.label

    override val minZoom: Int
        get() = mbTiles?.minZoom ?: -1

    override val maxZoom: Int
        get() = mbTiles?.maxZoom ?: -1

    override val style: TileLayerFactory.LayerOption
        get() = status
}
