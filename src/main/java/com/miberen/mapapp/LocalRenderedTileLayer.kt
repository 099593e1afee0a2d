package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.model.BBox84
import java.io.File

/**
 * Base of the layers whose tiles are rendered on the device from a local (vector) map file.
 */
abstract class LocalRenderedTileLayer : TiledMapLayer(), TileLayerFactory {

    /** The local map file the tiles are rendered from. */
    var localMapFile: File? = null
        protected set

    /** The bounds of the layer as stored in the layers database, if any. */
    var bounds: BBox84? = null
        protected set

    /** Is notified when the render configuration was changed in the view of [createView]. */
    var configListener: ActivityPlugin.PluginCallbacks? = null

    private var local = false

    /** Does the layer render its tiles from a file on the device (no network needed)? */
    fun isLocal(): Boolean = local

    fun setLocal(local: Boolean) {
        this.local = local
    }

    abstract fun getBoundingBox(): BBox84

    /** Called when the layer's bounds are set from its configuration. */
    protected open fun applyBounds(value: BBox84) {
    }

    /** The renderer (and its configuration) of the layer; its title is stored as render configuration. */
    abstract fun createRenderer(): ActivityPlugin?

    /** A view to edit the render configuration, or null if the layer has none. */
    open fun createView(activity: Activity, inflater: LayoutInflater): View? = null

    override fun initialize(ctx: Context, initConfig: LayerConfig, msgLog: MessageLog?) {
        super.initialize(ctx, initConfig, msgLog)
        if (initConfig is LocalRenderedTCInitConfig) {
            localMapFile = initConfig.localFile
            bounds = initConfig.bbox
            initConfig.bbox?.let { applyBounds(it) }
        }
    }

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
