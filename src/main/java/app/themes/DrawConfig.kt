/*
 * Renders single map tiles from a Mapsforge map file and writes each one to a PNG file. The
 * constructor opens the map file, creates a renderer with a 16-tile in-memory cache, and starts
 * parsing the render theme on a separate thread. `saveTile` draws one tile with whichever theme is
 * current at that moment. `startDownload` swaps in a theme built from a new `MapsforgeConfig`. The
 * theme and the text scale are the shared state, and a lock on this object guards every theme
 * swap.
 */
package app.themes

import android.content.Context
import com.miberen.mapapp.ActivityPlugin
import com.miberen.mapapp.TileSaver
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.cache.InMemoryTileCache
import org.mapsforge.map.layer.renderer.DatabaseRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture
import java.io.File
import java.io.FileOutputStream

/**
 * Renders the tiles of a Mapsforge map file with the render configuration of a [MapsforgeConfig]
 * and saves them as PNG files.
 */
class DrawConfig(ctx: Context, mapFile: File, config: MapsforgeConfig) : TileSaver {

    private val appContext: Context = ctx.applicationContext
    private val mapDataStore: MapFile
    private val displayModel = DisplayModel()
    private val renderer: DatabaseRenderer

    /**
     * `saveTile` takes a reference on this theme inside the same lock used by the swap, so the old
     * theme's reference count cannot hit zero while a job is using it.
     */
    @Volatile
    private var renderThemeFuture: RenderThemeFuture

    @Volatile
    private var textScale = 1f

    init {
        // Must run before anything below uses `AndroidGraphicFactory.INSTANCE`.
        AndroidGraphicFactory.createInstance(appContext)
        displayModel.setFixedTileSize(TILE_SIZE)
        mapDataStore = MapFile(mapFile)
        renderer = DatabaseRenderer(
            mapDataStore, AndroidGraphicFactory.INSTANCE, InMemoryTileCache(16), null, true, false, null
        )
        renderThemeFuture = createRenderThemeFuture(config)
    }

    private fun createRenderThemeFuture(config: MapsforgeConfig): RenderThemeFuture {
        textScale = config.textScale
        val future = RenderThemeFuture(AndroidGraphicFactory.INSTANCE, config.createRenderTheme(appContext), displayModel)
        // Because the theme is parsed on its own thread, neither the constructor nor
        // `startDownload` waits for parsing to finish.
        Thread(future).start()
        return future
    }

    override fun saveTile(x: Long, y: Long, zoomlevel: Int, targetDir: File): Boolean {
        val tile = Tile(x.toInt(), y.toInt(), zoomlevel.toByte(), displayModel.tileSize)
        val theme = synchronized(this) { renderThemeFuture.also { it.incrementRefCount() } }
        val job = RendererJob(tile, mapDataStore, theme, displayModel, textScale, false, false)
        val bitmap = (try {
            renderer.executeJob(job)
        } finally {
            // Runs whether rendering succeeds or throws; a null bitmap makes `saveTile` return
            // false.
            theme.decrementRefCount()
        }) ?: return false
        try {
            // `targetDir` is the output file, so only its parent folder is created.
            targetDir.parentFile?.mkdirs()
            FileOutputStream(targetDir).use { bitmap.compress(it) }
        } finally {
            bitmap.decrementRefCount()
        }
        return true
    }

    /**
     * The render configuration changed: the following tiles are drawn with the new one.
     */
    override fun startDownload(context: Context, plugin: ActivityPlugin) {
        // Any plugin that is not a `MapsforgeConfig` leaves the current theme unchanged.
        val config = plugin as? MapsforgeConfig ?: return
        val old = synchronized(this) {
            val previous = renderThemeFuture
            renderThemeFuture = createRenderThemeFuture(config)
            previous
        }
        // Jobs that still hold a reference keep the old theme alive until they release it.
        old.decrementRefCount()
    }

    companion object {
        private const val TILE_SIZE = 256
    }
}
