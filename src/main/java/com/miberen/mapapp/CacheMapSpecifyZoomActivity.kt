/*
 * Lets the user pick a zoom range for caching a map area, then starts the download. onCreate fills
 * a CachedMapInfo from the intent extras: the kind of area, the layer ids and a bounding box. The
 * box comes from a serialized string, a stored track or the points of a stored route. It resolves
 * the layer through BulkDownloadManager, bounds both pickers to the layer's zooms and recounts the
 * tiles on every picker change. startCaching counts again, rejects ranges over MAX_TILES, and
 * writes the ordered range and tile size into the same info. It then passes that info to the
 * progress screen and closes.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import app.cache.CacheMapType
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.util.TileIterator
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Picks the zoom range for caching a map area: the box the map screen passes (`bboxString`) or the
 * area of a track or route (`trackOrRouteId`), on the layer `tcId`/`baseLayerUUID`. It counts the
 * tiles of the range, refuses a range with more than [MAX_TILES] tiles, and hands the download to
 * [BulkDownloadProgressActivity] (`toStart_blDlInfo`).
 */
class CacheMapSpecifyZoomActivity : AppCompatActivity() {

    /**
     * Filled step by step in onCreate and startCaching, then sent whole as the intent extra.
     */
    private val info = BulkDownloadManager.CachedMapInfo()
    private var layer: TiledMapLayer? = null

    private lateinit var npFrom: NumberPicker
    private lateinit var npTo: NumberPicker
    private lateinit var tvInfo: TextView
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cache_map_specify_zoom)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        npFrom = findViewById(R.id.np_zoom_from)
        npTo = findViewById(R.id.np_zoom_to)
        tvInfo = findViewById(R.id.tv_cache_info)
        tvError = findViewById(R.id.tv_cache_error)

        // The type may arrive as a serialized enum or as an ordinal int; a missing value (-1) or
        // an ordinal out of range gives null from getOrNull and so falls back to BBox.
        val type = intent.getSerializableExtra("cacheMapType") as? CacheMapType
            ?: CacheMapType.entries.getOrNull(intent.getIntExtra("cacheMapType", -1)) ?: CacheMapType.BBox
        info.type = when (type) {
            CacheMapType.Track -> "track"
            CacheMapType.Route -> "route"
            CacheMapType.BBox -> "bbox"
        }
        info.tcId = intent.getLongExtra("tcId", -1L)
        info.layerUuid = intent.getStringExtra("baseLayerUUID")
        info.itemId = intent.getLongExtra("trackOrRouteId", -1L)
        info.baseScale = intent.getFloatExtra("baseScale", 1f)
        // Each branch can leave bbox null (no string, unknown track id, route without points);
        // onCreate then shows an error but keeps the screen open.
        info.bbox = when (type) {
            CacheMapType.BBox -> intent.getStringExtra("bboxString")?.let { BBox84.fromSerializedString(it) }
            CacheMapType.Track -> TrackDatabase.getInstance(this).getTrack(info.itemId)?.getBoundingBox()
            CacheMapType.Route -> RouteDatabase.getOrCreate(this).getRoutePoints(info.itemId)
                .takeIf { it.isNotEmpty() }?.let { pts ->
                    val bb = BBox84(pts[0].latitude, pts[0].longitude, pts[0].latitude, pts[0].longitude)
                    // The box starts with zero size at the first point, then extendTo is called
                    // with every point, the first one included.
                    pts.forEach { bb.extendTo(it.latitude, it.longitude) }
                    bb
                }
        }

        val l = BulkDownloadManager.getInstance(this).getLayerFor(this, info)
        layer = l
        val minZoom = l?.minZoomLevel ?: 0
        // maxOf keeps the picker range non-empty; with no layer the range is 0..18.
        val maxZoom = maxOf(l?.maxZoomLevel ?: 18, minZoom)
        // A passed start zoom is clamped into the layer's range, e.g. zoomStart 20 on a 0..18
        // layer becomes 18.
        val start = intent.getIntExtra("zoomStart", minZoom).coerceIn(minZoom, maxZoom)
        npFrom.minValue = minZoom
        npFrom.maxValue = maxZoom
        npFrom.value = start
        npTo.minValue = minZoom
        npTo.maxValue = maxZoom
        // The end picker starts one level above the start, capped at the maximum: a start of 18 on
        // a 0..18 layer gives 18 for both.
        npTo.value = minOf(start + 1, maxZoom)
        npFrom.setOnValueChangedListener { _, _, _ -> showCount() }
        npTo.setOnValueChangedListener { _, _, _ -> showCount() }
        title = getString(R.string.cache_map_title)
        findViewById<Button>(R.id.bt_cache_start).setOnClickListener { startCaching() }
        // Without a layer or box the pickers still work, but countTiles returns 0 and startCaching
        // returns without doing anything.
        if (l == null || info.bbox == null) {
            tvError.setText(R.string.cache_map_no_layer)
        }
        showCount()
    }

    private fun countTiles(): Long {
        val l = layer ?: return 0
        val bbox = info.bbox ?: return 0
        // The two pickers are not kept in order against each other, so the range is min..max
        // whichever picker holds the higher value.
        val from = minOf(npFrom.value, npTo.value)
        val to = maxOf(npFrom.value, npTo.value)
        val count = TileIterator(TileIterator.TileOrder.RADIAL, l.projection?.cloneProjection())
            .countTiles(bbox, from, to, l.tileSizeOverride)
        // Counts every tile twice when the layer has a parent layer; e.g. 1,200 tiles become
        // 2,400, and that doubled figure is what the user sees and what MAX_TILES is checked
        // against.
        return if (l.parentLayer != null) count * 2 else count
    }

    private fun showCount() {
        tvInfo.text = getString(R.string.cache_map_tile_count, countTiles())
    }

    private fun startCaching() {
        val l = layer ?: return
        info.bbox ?: return
        val count = countTiles()
        // A range of exactly MAX_TILES tiles still passes; only a larger count shows the error and
        // keeps the screen open.
        if (count > MAX_TILES) {
            tvError.text = getString(R.string.cache_map_too_many_tiles, count, MAX_TILES)
            return
        }
        // The ordered range is written only on the tap, so info carries the picker values of that
        // moment.
        info.fromZoom = minOf(npFrom.value, npTo.value)
        info.toZoom = maxOf(npFrom.value, npTo.value)
        info.tileSize = l.tileSizeOverride
        // finish after starting, so going back from the progress screen does not return to this
        // picker.
        startActivity(Intent(this, BulkDownloadProgressActivity::class.java).putExtra("toStart_blDlInfo", info))
        finish()
    }

    companion object {
        /** The most tiles one download may fetch. */
        const val MAX_TILES = 50_000L
    }
}
