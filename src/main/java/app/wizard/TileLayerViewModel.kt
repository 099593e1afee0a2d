/*
 * Holds the state of the custom tile layer wizard and exposes it to data binding. Each bindable
 * setter stores a changed value and notifies callbacks in its own PropertyChangeRegistry with the
 * matching BR id. Tiling schemes and image extensions come from string-array resources loaded in
 * init, and the index properties select from those arrays. Settings are filled in by hand or by
 * applySuggestion, checked by canSave, and turned into a CustomTileCacheInfo that addLayer
 * registers with the layer manager. createPreviewTile and buildPreviewUrl build a throwaway cache
 * named by a timestamp and compute the tile URL at the bounds' center; onCleared deletes that
 * file.
 */
package app.wizard

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel
import app.util.AppLog
import app.util.GeoUtils
import app.util.HtmlHelper
import app.util.capitalizeWords
import app.util.UuidParser
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.BR
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TileCoordinateConverter
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.BBox84
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * The view model for the wizard controls.
 *
 */
class TileLayerViewModel(app: Application) : AndroidViewModel(app), Observable {

    /**
     * Indexes the resource array, so tilingSchemeIndex must lie within it or this getter throws.
     */
    val tilingScheme: String
        get() = tilingSchemes[tilingSchemeIndex]

    /**
     * Same index rule as tilingScheme, applied to imageExtensionIndex.
     */
    val imageExtension: String
        get() = imageExtensions[imageExtensionIndex]

    /**
     * Null until suggestions are first loaded; the pager fragment fetches only while this is null.
     */
    var suggestions: ArrayList<LayerConfig>? = null

    /**
     * These flags notify no bindings; canSave requires busy false and configured true.
     */
    var busy: Boolean = false
    var configured: Boolean = false

    private val tilingSchemes: Array<String>

    var baseUrl: String = ""
        set(value) {
            // Callbacks fire only on a real change, so assigning the current value again notifies
            // nobody.
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.baseUrl)
            }
        }
    var urlSuffix: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.urlSuffix)
            }
        }
    var tilingSchemeIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.tilingSchemeIndex)
            }
        }

    /**
     * The zoom range defaults to 0 to 20, and neither bound notifies bindings when changed.
     */
    var minZoom: Int = 0
    var maxZoom: Int = 20
    /**
     * Tile edge in pixels, passed to the cache info and to the preview's zoom and tile-coordinate
     * math.
     */
    private val tileSize = 256

    private val imageExtensions: Array<String>

    /**
     * Every use treats null as no bounds; buildPreviewUrl then falls back to the world box.
     */
    private var bounds: BBox84? = null

    private var termsHref: String? = null

    var termsVisible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                // termsVisibility is kept in step as VISIBLE or GONE, and both ids are notified so
                // views bound to either one update.
                termsVisibility = if (field) View.VISIBLE else View.GONE
                notifyPropertyChanged(BR.termsVisible)
                notifyPropertyChanged(BR.termsVisibility)
            }
        }
    /**
     * Changes only through the termsVisible setter.
     */
    var termsVisibility = View.GONE
        private set

    /** Whether the user accepted the terms of use. */
    @get:JvmName("isTermsAccepted")
    var termsAccepted: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.termsAccepted)
            }
        }

    var imageExtensionIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.imageExtensionIndex)
            }
        }

    @get:JvmName("isOverlay")
    var overlay: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.overlay)
            }
        }

    var layerName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.layerName)
            }
        }
    var localCacheName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.localCacheName)
            }
        }
    @get:JvmName("isCachable")
    var cachable: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.cachable)
            }
        }

    private val tileMath = TileCoordinateConverter()

    private var tempFile: File? = null

    /**
     * Observers added and removed by data binding through the two Observable overrides below.
     */
    private val changeRegistry = PropertyChangeRegistry()

    init {
        val c = app.applicationContext
        // Loaded through the application context, so the view model keeps no reference to an
        // activity.
        tilingSchemes = c.resources.getStringArray(ArrayResIds.tiling_schemes)
        imageExtensions = c.resources.getStringArray(ArrayResIds.image_extensions)
    }

    private fun notifyPropertyChanged(globalResId: Int) {
        changeRegistry.notifyCallbacks(this, globalResId, null)
    }

    /**
     * Matching is exact and case-sensitive; a null or unknown extension leaves the current index
     * unchanged.
     */
    private fun setImageExtensionByName(extension: String?) {
        if (extension != null) {
            val idx = imageExtensions.indexOf(extension)
            if (idx != -1) {
                imageExtensionIndex = idx
            }
        }
    }

    private fun buildTileCacheInfo(ctx: Context, tilingScheme: String, baseUrl: String, urlSuffix: String, name: String, localCacheName: String, imgExtension: String, bounds: BBox84?,
                                   minZoom: Int, maxZoom: Int, cachable: Boolean, overlay: Boolean = false): Pair<CustomTileCacheInfo, MessageLog> {
        var useMinZoom = minZoom
        // With a Bing scheme the minimum zoom is at least 1, e.g. 0 becomes 1 while 3 stays 3.
        if (this.tilingScheme == "Bing" && minZoom < 1) {
            useMinZoom = 1
        }
        val tcInfo = CustomTileCacheInfo()
        val tcProps = CustomTileCacheInfo.InitConfig(tilingScheme, baseUrl, urlSuffix, name, localCacheName, imgExtension, bounds, useMinZoom, maxZoom, tileSize, cachable, overlay)
        val msgLog = MessageLog()
        // The MessageLog is returned with the info so callers can show what initialize recorded.
        tcInfo.initialize(ctx, tcProps, msgLog)
        return Pair(tcInfo, msgLog)
    }

    private fun cleanLocalName(name: String): String {
        // Strips only spaces and underscores, e.g. "Open Street_Map" becomes "OpenStreetMap".
        return name.replace(" ", "").replace("_", "")
    }

    fun setTermsHref(url: String?) {
        if (termsHref != url) {
            termsHref = url
            // Null or blank URLs hide the terms row; visibility is recomputed only when the URL
            // differs from the stored one.
            termsVisible = !(url == null || url.isBlank())
        }
    }

    /**
     * URL, suffix, scheme, zoom range and name are replaced unconditionally, with providerId used
     * directly as the scheme index. The cache name changes only when the suggestion has one, and
     * the extension only when it matches a known entry.
     */
    fun applySuggestion(layerSuggestion: LayerConfig) {
        baseUrl = layerSuggestion.url ?: ""
        urlSuffix = layerSuggestion.layers ?: ""
        tilingSchemeIndex = layerSuggestion.providerId
        minZoom = layerSuggestion.minZoom
        maxZoom = layerSuggestion.maxZoom
        layerName = layerSuggestion.title ?: ""

        setTermsHref(layerSuggestion.attribution)

        layerSuggestion.format?.also {
            localCacheName = it
        }

        setImageExtensionByName(layerSuggestion.crs)
    }

    fun hasLocalCache(ctx: Context): Boolean {
        // With a blank cache name the path resolves to the base cache directory itself, so that
        // directory's existence is checked.
        return File(AppHelper.getBaseCacheDir(ctx), localCacheName).exists()
    }

    fun addLayer(ctx: Context): Boolean {
        // Stops early when canSave fails, so a blank name, a busy state or an unconfigured state
        // never reaches the layer manager.
        if (!canSave()) return false

        val info = buildTileCacheInfo(ctx, tilingScheme, baseUrl, urlSuffix, layerName, localCacheName, imageExtension, bounds, minZoom, maxZoom, cachable, overlay).first ?: return false

        var result = false
        try {
            // A null result from addCustomTileLayer skips the block and leaves result false with
            // no message. Any exception, including a null layer manager hitting the !!, is logged
            // and shown as a toast.
            MapAppSpecificsProvider.get(ctx).getLayerManager(ctx)!!.addCustomTileLayer(ctx, info, cachable, overlay, bounds)?.also { mapLayer ->
                val layerAddedMsg = ctx.getString(ResourceIds2.layer_added, mapLayer.label)
                val fitMapViewToBoundsMsg = ctx.getString(ResourceIds2.fit_map_view_to_bounds)
                // Stores the new layer's id, overlay flag, messages and bounds statically on
                // TileMapActivity.
                TileMapActivity.setLayerAddedOrUpdatedInfo(TileMapActivity.LayerAddedOrUpdatedInfo(ILayerManager.LayerId(mapLayer.layerId, UuidParser.INSTANCE.parse(mapLayer.uuid)), mapLayer.overlay, fitMapViewToBoundsMsg, layerAddedMsg, bounds))
                Toast.makeText(ctx, ResourceIds2.layer_added_toast, Toast.LENGTH_SHORT).show()
                result = true
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return result
    }

    fun deriveNameFromUrl() {
        val url = baseUrl
        if (!url.isBlank()) {
            val parts = url.split("/").filter { it.isNotBlank() }

            if (parts.isNotEmpty()) {

                if (layerName.isBlank()) {
                    val nameFromUrl = parts.last()
                    layerName = nameFromUrl.capitalizeWords()
                }

                if (localCacheName.isBlank()) {
                    localCacheName = cleanLocalName(layerName)
                }
            }
        }
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        changeRegistry.add(callback)
    }

    fun isHttpUrl(url: String?): Boolean {
        return url?.lowercase()?.startsWith("http") ?: false
    }

    /**
     * Returns true if the data is persistable, false otherwise.
     */
    fun canSave(): Boolean {
        // A layer that is not cachable needs no local cache name.
        return !busy && configured && !layerName.isBlank() && (!cachable || !localCacheName.isBlank())
    }

    fun createPreviewTile(ctx: Context): Pair<CustomTileCacheInfo, MessageLog> {
        // clean up temporary preview file from any previous run
        tempFile?.apply {
            if (exists()) {
                delete()
            }
        }
        // The millisecond timestamp serves as the cache name and as the file deleted later; the
        // preview always uses the name "test", ".png" and cachable true.
        val localCacheName = "${System.currentTimeMillis()}"
        tempFile = File(AppHelper.getBaseCacheDir(ctx), localCacheName)
        return buildTileCacheInfo(ctx, tilingScheme, baseUrl, urlSuffix, "test", localCacheName, ".png", bounds, minZoom, maxZoom, true)
    }

    fun buildPreviewUrl(ctx: Context, tcInfo: TiledMapLayer): String {
        // Without bounds the preview centers on the whole world.
        val box = bounds ?: BBox84.world()

        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)

        // The shorter screen side gives a square viewport, and the fitted zoom is raised to
        // minZoom when it comes out lower.
        val scrSize = min(dm.heightPixels, dm.widthPixels)
        val zoom = max(GeoUtils.zoomLevelFor(box, scrSize, scrSize, 1f, maxZoom, tileSize), minZoom)

        val p = box.getCenter()
        val previewX = tileMath.lonToTileX(p.longitude, zoom, tileSize)
        val previewY = tileMath.latToTileY(p.latitude, zoom, tileSize)
        // Throws if the layer returns no URL for that tile.
        return tcInfo.getTileUrl(previewX, previewY, zoom)!!
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        changeRegistry.remove(callback)
    }

    fun getLocalCacheFile(ctx: Context): File {
        return File(AppHelper.getBaseCacheDir(ctx), localCacheName)
    }

    /**
     * Multi-line summary, shown by the pager fragment's info menu entry.
     */
    override fun toString(): String {
        val sb = StringBuilder()

        sb.appendLine("BaseURL: $baseUrl")
        sb.appendLine("urlSuffix: $urlSuffix")
        sb.appendLine("tilingScheme: $tilingScheme")
        sb.appendLine("zoom: $minZoom - $maxZoom")
        sb.appendLine("Name: $layerName")
        sb.appendLine("LocalCacheName: $localCacheName")
        sb.appendLine("imgExtension: $imageExtension")
        sb.appendLine("cachable: $cachable")
        sb.appendLine("overlay: $overlay")

        return sb.toString()
    }

    fun getTermsText(): CharSequence {
        val href = termsHref
        // Without a link the result is an empty string; otherwise an HTML anchor to the terms URL
        // converted to styled text.
        return if (href == null || href.isBlank()) "" else {
            val txt = "I accept the <a href=\"$href\">Terms of use</a>"
            HtmlHelper.run { txt.fromHtml() }
        }
    }

    override fun onCleared() {
        // remove the temporary preview file
        tempFile?.apply {
            if (exists()) {
                delete()
            }
        }
        super.onCleared()
    }

}
