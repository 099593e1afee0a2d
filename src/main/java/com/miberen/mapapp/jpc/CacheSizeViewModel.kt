/*
 * Measures how much disk space each map layer with cache_intern "0" uses, and shows those layers
 * sorted by size. Construction loads the layers, then scans each layer's database file on an IO
 * thread, one after another, adding file counts and sizes into that layer's entry. After each
 * layer, the whole list is re-sorted off the main thread and copied into the observable list, and
 * the status text reports how many layers are still unscanned.
 */
package com.miberen.mapapp.jpc

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import app.util.AppLog
import app.util.Callback
import app.util.FileUtils2
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CacheSizeViewModel(app: Application) : AndroidViewModel(app) {

    private val manager: DbLayerManager = DbLayerManager.getOrCreate(app.applicationContext)

    val statusText: MutableState<String?> = mutableStateOf(null)

    val layers = mutableStateListOf<LayerInfoAndCacheDataSize>()

    /**
     * Coroutines start on the main thread, so changes to the observable state happen there;
     * scanning and sorting switch threads with withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        manager.getLayerInfos("cache_intern=?", arrayOf("0")).map {
            LayerInfoAndCacheDataSize(it)
        }.let {
            layers.addAll(it)
        }

        statusText.value = "${layers.size} processes running..."

        val blockSize = FileUtils2.getBlockSize(AppHelper.getBaseCacheDir(getApplication<Application>().applicationContext))
        // Scanning iterates this snapshot, because publishLayers clears and refills the layers
        // list while the scan is still running.
        val layersCopy = layers.toList()

        scope.launch {
            scanLayers(layersCopy, blockSize)
        }
    }

    private fun findLayerFile(layerInfo: DbLayerManager.LayerInfo): File? {
        val ctx = getApplication<Application>().applicationContext
        val layer = manager.getTiledMapLayer(ctx, ILayerManager.LayerId.CREATOR.fromLayerInfo(layerInfo))
        return AppHelper.getLayerDatabaseFile(ctx, layer)
    }

    // Orders layers by their block-rounded cache size, largest first
    private class SizeDescComparator : Comparator<LayerInfoAndCacheDataSize> {
        override fun compare(o1: LayerInfoAndCacheDataSize, o2: LayerInfoAndCacheDataSize): Int {
            // Arguments are swapped to sort in descending order, so a layer with adjustedSize 8192
            // comes before one with 4096.
            return compareValues(o2.adjustedSize, o1.adjustedSize)
        }
    }

    private suspend fun scanLayers(layers: List<LayerInfoAndCacheDataSize>, blockSize: Long) {
        for (layer in layers) {
            // Each layer waits for the previous layer's scan to finish, so only one walk runs at a
            // time.
            val published = withContext(Dispatchers.IO) {
                scanLayer(layer, blockSize)
            }

            // scanLayer returns true on every path, so the list is re-published after every layer.
            if (published) {
                publishLayers(layers)
            }
        }
    }

    private fun scanLayer(layer: LayerInfoAndCacheDataSize, blockSize: Long): Boolean {
        findLayerFile(layer.layerInfo)?.let { file ->
            AppLog.warn("layer: ${layer.layerInfo.label} -> ${file.absolutePath}")
            FileUtils2.walkFiles(file, FileSizeCounter(layer, blockSize))
            layer.enabled = false
            return true
        }

        // A layer with no database file is still marked as scanned, with all its counters left at
        // zero.
        layer.enabled = false
        return true
    }

    private fun publishLayers(layers: List<LayerInfoAndCacheDataSize>) {
        scope.launch {
            val sortedLayers = withContext(Dispatchers.Default) {
                layers.sortedWith(SizeDescComparator())
            }

            // The contents are replaced in place instead of assigning a new list, so observers of
            // this state list see the new order.
            this@CacheSizeViewModel.layers.clear()
            this@CacheSizeViewModel.layers.addAll(sortedLayers)
            AppLog.warn("sorted layers: ${sortedLayers.size}")

            // layers that are still waiting to be scanned
            val open = sortedLayers.count { it.enabled }

            if (open > 0) {
                statusText.value = "$open process running..."
            } else {
                statusText.value = null
            }
        }
    }

    /**
     * Only layerInfo takes part in equals, hashCode and toString; the counters change during the
     * scan and enabled stays true until the layer has been scanned.
     */
    data class LayerInfoAndCacheDataSize(val layerInfo: DbLayerManager.LayerInfo) {
        var enabled: Boolean = true
        var bytes = 0L
        var adjustedSize = 0L
        var fileCount = 0L
    }

    // Adds up file count, raw bytes and block-rounded size of every visited file
    private class FileSizeCounter(private val cacheInfo: LayerInfoAndCacheDataSize, private val blockSize: Long) :
        Callback.BaseCallback() {
        override fun onResult(item: Any?) {
            // The cast expects walkFiles to pass only File items; any other item would throw
            // ClassCastException.
            val t = item as File
            if (t.isFile) {
                cacheInfo.fileCount++
                cacheInfo.bytes += t.length()
                // bytes holds the exact lengths, while adjustedSize adds each file's length
                // rounded against blockSize, which is the value the list is sorted by.
                cacheInfo.adjustedSize += FileUtils2.roundUpToMultiple(
                    t.length(),
                    blockSize
                )
            }
        }

    }
}
