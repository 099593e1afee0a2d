package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.BBox84

/**
 * A tiled map layer whose tiles come from a local tile source file (e.g. an MBTiles database),
 * configured by a [TileLayerSpecBuilder]. Tiles outside of the source's bounds are served as
 * out-of-bounds tiles.
 */
abstract class TileLayerSpec : OutOfBoundsTileLayer() {

    private var specBounds: BBox84 = BBox84.world()

    /** The path of the tile source file, as configured. */
    var tilePath: String? = null
        private set

    /** Extra settings of the layer as stored in the layers database. */
    var extra: String? = null
        private set

    override fun getBoundingBox(): BBox84 = specBounds

    override fun applyBounds(bbox: BBox84) {
        specBounds = bbox
    }

    override fun initialize(ctx: Context, initConfig: LayerConfig, msgLog: MessageLog?) {
        super.initialize(ctx, initConfig, msgLog)
        if (initConfig is TileLayerSpecBuilder) {
            tilePath = initConfig.tilePath
            extra = initConfig.extra
            applyBounds(initConfig.bbox)
        }
    }

    /**
     * The configuration of a [TileLayerSpec]: the source file, its bounds and zoom range.
     */
    class TileLayerSpecBuilder(
        val tilePath: String?,
        val bbox: BBox84,
        label: String,
        fileExtension: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int,
        val extra: String? = null
    ) : LayerConfig(
        "",
        label,
        null,
        fileExtension,
        minZoom,
        maxZoom,
        tileSize,
        true,
        false
    )
}
