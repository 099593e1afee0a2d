/*
 * Shows, per zoom level, how many tiles of a stored bulk download's box already exist as files in
 * the cache folder. onCreate looks up the download by the `_id` extra and then its layer. It walks
 * every tile of the box from the start zoom to the end zoom on the IO dispatcher, counting each
 * tile and each tile whose file exists. The result is one line per zoom in a single TextView, and
 * the screen closes at once when the download, its box or its layer is not found.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.util.TileIterator
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The covered tiles of a cached map area (extra `_id`, a record of `bulkdownloads.db`): per zoom level, how many of the
 * box's tiles are in the cache folder, walked and named as the caching task does (`CacheMapBBoxLongRunningTask`).
 */
class CacheCoverageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply { id = R.id.coverage_text; setPadding(32, 32, 32, 32) }
        setContentView(text)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        setTitle(R.string.coverage)
        val info = BulkDownloadManager.getInstance(this).getDownload(intent.getLongExtra("_id", -1L))
        // `return finish()` compiles because finish returns Unit; when no download comes back for
        // the id (default -1) or it has no box, the screen closes before anything is counted.
        val box = info?.bbox ?: return finish()
        val layer = BulkDownloadManager.getInstance(this).getLayerFor(this, info) ?: return finish()
        lifecycleScope.launch {
            // The walk over the tiles runs off the main thread; the joined text comes back into
            // the lifecycleScope coroutine, which sets it on the view on the main thread.
            text.text = withContext(Dispatchers.IO) {
                // Indexed by zoom level directly, so both arrays hold toZoom+1 slots and the ones
                // below fromZoom stay zero; e.g. zooms 12..14 give arrays of 15 with only 12, 13
                // and 14 used.
                val found = IntArray(info.toZoom + 1)
                val total = IntArray(info.toZoom + 1)
                val cacheDir = AppHelper.getBaseCacheDir(this@CacheCoverageActivity)
                val iterator = TileIterator(TileIterator.TileOrder.RADIAL, layer.projection?.cloneProjection())
                iterator.iterate(box, info.fromZoom, info.toZoom, object : TileIterator.Callback {
                    override fun onRange(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}
                    // A tile counts toward total always, and toward found only when the file the
                    // layer names for x, y and zoom exists under the base cache folder.
                    override fun onTile(x: Long, y: Long, zoom: Int) {
                        total[zoom]++
                        if (File(cacheDir, layer.getTileFileNameFor(x, y, zoom)).exists()) found[zoom]++
                    }
                    override fun onDone() {}
                    // The walk stops early once the screen is finishing, so a closed screen does
                    // not keep scanning the disk.
                    override fun isCancelled() = isFinishing
                }, layer.tileSizeOverride)
                (info.fromZoom..info.toZoom).joinToString("\n") { z ->
                    getString(R.string.coverage_line, z, found[z], total[z])
                }
            }
        }
    }
}
