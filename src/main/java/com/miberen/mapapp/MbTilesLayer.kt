/*
 * Wraps the metadata of a tiles database file as a map item that reports its zoom range, bounds
 * and name. The file is opened once in the constructor, and if that throws, the getters fall back
 * to -1, the world box or null.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.BBox84
import mbtiles.MBTilesMetadata
import java.io.File

/**
 * A [MapItem] based on a .mbtiles database.
 */
class MbTilesLayer(mbTilesFile: File) : MapItem() {

    private var mbTiles: MBTilesMetadata? = null
    private var status: TileLayerFactory.LayerOption

    init {
        try {
            mbTiles = MBTilesMetadata(mbTilesFile)
            status = TileLayerFactory.LayerOption()
        } catch (e: Exception) {
            // The failed status carries false and the exception message, and getStyle hands it
            // back.
            status = TileLayerFactory.LayerOption(false, e.message)
        }
    }


    /**
     * Reports the database's maximum zoom, the same value as getMaxZoom.
     */
    override fun getZoom(): Int =
        mbTiles?.maxZoom ?: -1

    override fun getBoundingBox(): BBox84 =
        mbTiles?.boundingBox ?: BBox84.world()

    override fun getLabel(): String? =
        mbTiles?.name

    override fun getMinZoom(): Int =
        mbTiles?.minZoom ?: -1

    override fun getMaxZoom(): Int =
        mbTiles?.maxZoom ?: -1

    override fun getStyle(): TileLayerFactory.LayerOption =
        status
}
