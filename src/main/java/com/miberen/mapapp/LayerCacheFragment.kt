package com.miberen.mapapp

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.text.format.Formatter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.dialogs.ConfirmDialog
import app.util.Callback
import app.util.DialogHelper
import app.util.FileUtils2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The details of one layer of the layer manager (args "layerId", "layerUUIDString", "show_active"): its name, type
 * and source, its opacity (stored at once), and Delete, which asks first and then removes the layer from
 * `layers.db`. The opacity is offered for overlays only (the layer manager keeps it for them only).
 * Hosted by [ManageLayerDetailsFragmentActivity], or beside the list on a large screen.
 */
class LayerCacheFragment : Fragment(), ConfirmDialog.Callback {

    internal lateinit var layerManager: ILayerManager

    private var layerInfo: DbLayerManager.LayerInfo? = null

    /** The folder of the shown layer's cached tiles, null while unknown or when the layer has none. */
    internal var cacheDir: File? = null

    /** The shown layer (its MBTiles database, if it has one, holds its tiles). */
    internal var tiledLayer: TiledMapLayer? = null

    private val layerId: ILayerManager.LayerId
        get() = ILayerManager.LayerId(requireArguments().getLong("layerId"))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_layer_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layerManager = DbLayerManager.getInstance(requireContext())
        val opacity = view.findViewById<SeekBar>(R.id.sb_opacity)
        opacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                view.findViewById<TextView>(R.id.tv_opacity).text = getString(R.string.layer_opacity_format, progress)
                if (fromUser) saveOpacity(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        view.findViewById<Button>(R.id.bt_delete_layer).setOnClickListener { confirmDelete() }
        lifecycleScope.launch {
            val li = withContext(Dispatchers.IO) { layerManager.getLayerInfo(layerId) } ?: return@launch
            layerInfo = li
            view.findViewById<TextView>(R.id.tv_layer_name).text = li.label
            view.findViewById<TextView>(R.id.tv_layer_type).setText(if (li.overlay) R.string.overlay else R.string.base_layer)
            view.findViewById<TextView>(R.id.tv_layer_source).text = li.desc ?: li.className
            opacity.progress = li.opacity.toInt()
            // an overlay is drawn with its opacity over the base layer; a base layer is always opaque
            val overlayVisibility = if (li.overlay) View.VISIBLE else View.GONE
            opacity.visibility = overlayVisibility
            view.findViewById<View>(R.id.tv_opacity).visibility = overlayVisibility
            // the built-in layers stay
            view.findViewById<View>(R.id.bt_delete_layer).visibility = if (li.userDefined) View.VISIBLE else View.GONE
            showCacheStats(view.findViewById(R.id.tv_cache_stats))
        }
    }

    /** Shows how many tiles of the layer are stored and their size: from its MBTiles database or its cache folder. */
    private suspend fun showCacheStats(tv: TextView) {
        val ctx = requireContext().applicationContext
        val layer = withContext(Dispatchers.IO) { layerManager.getTiledMapLayer(ctx, layerId) } ?: return
        tiledLayer = layer
        cacheDir = layer.localCacheName?.let { File(AppHelper.getBaseCacheDir(ctx), it) }
        val db = layer.database
        val stats = when {
            db != null -> withContext(Dispatchers.IO, DatabaseLookupContinuation(this, File(db.path))) as TileStatsCollector
            cacheDir != null -> withContext(Dispatchers.IO, StateLoadContinuation(this))
            else -> return
        }
        if (isAdded) tv.text = getString(R.string.layer_cache_stats, stats.tileCount, Formatter.formatShortFileSize(ctx, stats.totalBytes))
    }

    /** The number and size of the tiles in an MBTiles database. */
    internal fun readMBTilesInfoFor(db: SQLiteDatabase): TileStatsCollector = TileStatsCollector().apply {
        db.rawQuery("SELECT COUNT(*), SUM(LENGTH(tile_data)) FROM tiles", null).use { c ->
            if (c.moveToFirst()) {
                tileCount = c.getLong(0)
                totalBytes = c.getLong(1)
            }
        }
    }

    /** The number and size of the tile files in [dir] and its sub-folders. */
    internal fun scanCacheDir(dir: File): TileStatsCollector = TileStatsCollector().also { FileUtils2.walkFiles(dir, it) }

    /** Counts the tile files that a folder walk reports and adds up their sizes. */
    class TileStatsCollector : Callback {
        var tileCount = 0L
        var totalBytes = 0L

        override fun onResult(t: Any?) {
            tileCount++
            totalBytes += (t as File).length()
        }

        override fun isCancelled() = false
    }

    /** Stores the layer's opacity (percent). */
    internal fun saveOpacity(percent: Int) {
        val id = layerId
        lifecycleScope.launch(Dispatchers.IO) { layerManager.setLayerOpacity(id, percent.toFloat()) }
    }

    private fun confirmDelete() {
        val li = layerInfo ?: return
        val dlg = ConfirmDialog()
        dlg.arguments = Bundle().apply {
            putString("title", getString(R.string.delete_layer))
            putString("msg", getString(R.string.delete_layer_confirm, li.label))
            putString("bt.pos.txt", getString(R.string.delete_layer))
            putString("bt.neg.txt", getString(android.R.string.cancel))
            putInt("action", ACTION_DELETE)
        }
        @Suppress("DEPRECATION")
        dlg.setTargetFragment(this, ACTION_DELETE)
        DialogHelper.showDialog(parentFragmentManager, dlg)
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        if (actionCode != ACTION_DELETE) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO, LayerRemovalContinuation(this@LayerCacheFragment, layerId))
            val host = activity
            if (host is ManageLayersListFragmentActivity) {
                host.restorePlaceholder()
                host.selectLayer(-1L)
            } else {
                host?.finish()
            }
        }
    }

    companion object {
        private const val ACTION_DELETE = 71
    }
}
