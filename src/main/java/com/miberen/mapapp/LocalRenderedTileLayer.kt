package com.miberen.mapapp

import android.app.Application
import com.miberen.mapapp.model.BBox84
import java.io.File

/**
 * Base of the layers whose tiles are rendered on the device from a local (vector) map file.
 */
abstract class LocalRenderedTileLayer : TiledMapLayer() {

    /**
     * The configuration of a [LocalRenderedTileLayer], as stored in the layers database.
     */
    class LocalRenderedTCInitConfig(
        val app: Application,
        localFilePath: String?,
        label: String,
        val baseCacheDir: File,
        localCacheName: String?,
        fileExtension: String?,
        val bbox: BBox84?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int,
        /** The render configuration (JSON), if any. */
        val description: String?,
        val extra: String?
    ) : LayerConfig(
        "",
        label,
        localCacheName,
        fileExtension,
        minZoom,
        maxZoom,
        tileSize,
        true,
        false
    ) {
        /** The local map file the tiles are rendered from. */
        val localFile: File? = localFilePath?.let { File(it) }

        /** The projections the map file's source is read with. */
        var projections: EpsgProjections? = null
            private set

        fun setRenderer(projections: EpsgProjections) {
            this.projections = projections
        }
    }
}
