/*
 * Provides a tile layer that renders tiles locally from a Mapsforge ".map" file. initialize must
 * run first: it creates the MapsforgeConfig and records the file. After that, createTileSaver
 * builds one DrawConfig and reuses it, and createView wires that config's callbacks so that
 * openLink starts a download through the saver. createSource wraps a file in MapFileSource, which
 * reads the file header when constructed and reports success or the failure message through
 * getStyle.
 */
package com.miberen.mapapp.mapsforge

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.themes.DrawConfig
import app.themes.MapsforgeConfig
import app.util.AppLog
import com.miberen.mapapp.ActivityPlugin
import com.miberen.mapapp.EpsgProjections
import com.miberen.mapapp.LocalRenderedTileLayer
import com.miberen.mapapp.LocalRenderedTileLayer.LocalRenderedTCInitConfig
import com.miberen.mapapp.MapItem
import com.miberen.mapapp.TileLayerFactory.LayerOption
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.TileSaver
import com.miberen.mapapp.TiledMapLayer.LayerConfig
import com.miberen.mapapp.model.BBox84
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.reader.header.MapFileInfo
import java.io.File

/**
 * Identifies the type of cache and it's configuration.
 */
class MapsforgeTileCacheInfo : LocalRenderedTileLayer() {

    /**
     * Created lazily by createTileSaver and stays null until a DrawConfig is built successfully.
     */
    internal var tileCache: TileSaver? = null
    internal var renderConfig: MapsforgeConfig? = null
    private var mapFile: File? = null
    private var extension: String? = ".png"
    private val mapExtensions = arrayOf(".map")
    private val name: String = "Mapsforge"

    init {
        setLocal(true)
    }

    /**
     * Throws IllegalStateException when localMapFile or renderConfig is null, so initialize has to
     * run first. If the DrawConfig constructor throws, the error is logged and null is returned;
     * because tileCache is still null, the next call tries again.
     */
    override fun createTileSaver(ctx: Context): TileSaver? {
        if (localMapFile == null) {
            throw IllegalStateException("map file is null!!")
        }
        if (renderConfig == null) {
            throw IllegalStateException("renderConfig is null!!")
        }

        if (tileCache == null) {
            try {
                tileCache = DrawConfig(ctx, localMapFile!!, renderConfig!!)
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
            }

        }
        return tileCache
    }

    override fun getBoundingBox(): BBox84 {
        // Falls back to the whole world when no bounds are set.
        return bounds ?: BBox84.world()
    }

    protected override fun applyBounds(value: BBox84) {
    }

    override fun getName(): String = name

    override fun createSource(ctx: Context, mapFile: File, projectionRegistry: EpsgProjections): MapItem = MapFileSource(mapFile)

    override var attribution: String?
        get() = extension
        protected set(value) {
            extension = value
        }

    override fun createView(activity: Activity, inflater: LayoutInflater): View? {
        // Before initialize, renderConfig is null, so no callbacks are set and the method returns
        // null. showMessage is ignored.
        renderConfig?.setPluginCallbacks(object : ActivityPlugin.PluginCallbacks {
            override fun showMessage(errMsg: String) {}

            override fun openLink(ctx: Context, configNameSuggestion: String) {
                // Acts only once a tile saver exists: it stamps the time, starts the download with
                // the render config and then forwards the call to configListener.
                if (tileCache != null) {
                    timestamp = System.currentTimeMillis()
                    tileCache!!.startDownload(ctx, renderConfig!!)

                    configListener?.openLink(ctx, configNameSuggestion)
                }
            }

        })
        return renderConfig?.createView(activity, inflater)
    }

    override fun createRenderer(): ActivityPlugin? = renderConfig

    override fun getSupportedExtensions(): Array<String> = mapExtensions

    override fun initialize(ctx: Context, initConfig: LayerConfig, errorReport: MessageLog?) {
        super.initialize(ctx, initConfig, errorReport)

        // The cast throws ClassCastException for any other LayerConfig type; super.initialize has
        // already run on the config by then.
        val localConfig = initConfig as LocalRenderedTCInitConfig
        minZoomLevel = 0
        mapFile = localConfig.localFile

        renderConfig = MapsforgeConfig(ctx)
        renderConfig!!.setDescription(localConfig.description)
    }

    private class MapFileSource(mapFile: File) : MapItem() {

        private var header: MapFileInfo? = null

        private var status: LayerOption

        private fun readHeader(file: File?): MapFileInfo? {
            if (file == null) {
                throw IllegalArgumentException("Map file must not be null !!")
            }
            if (!file.isFile || !file.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }

            // Opens the file only to read its header info and closes it once the info is fetched.
            val mfr = MapFile(file)
            return mfr.mapFileInfo.also { mfr.close() }
        }

        init {
            // Any exception from reading the header becomes a failed LayerOption carrying its
            // message, so construction itself does not throw. A null header fails with the file's
            // absolute path.
            status = try {
                header = readHeader(mapFile)
                if (header == null) {
                    LayerOption(false, "File info can not be read: ${mapFile.absolutePath}")
                } else LayerOption()
            } catch (e: Exception) {
                LayerOption(false, e.message)
            }
        }

        override fun getZoom(): Int = 12

        override fun getBoundingBox(): BBox84? {
            return if (header != null) {
                val b = header!!.boundingBox
                BBox84(b.maxLatitude, b.maxLongitude, b.minLatitude, b.minLongitude)
            } else {
                null
            }
        }

        override fun getUrl(): String? {
            if (header != null) {
                // Reports the header's projection name as the URL; returns null when the header
                // could not be read.
                return header!!.projectionName
            }

            return null
        }

        override fun getStyle(): LayerOption {
            return status
        }
    }
}
