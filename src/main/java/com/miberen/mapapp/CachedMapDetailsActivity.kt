/*
 * Shows one bulk-downloaded map cache, looked up by the "blk_id" long extra, as text fields plus a
 * touch-blocked map preview framed on its bounding box, and offers menu actions to view the
 * covered tiles or restart the download. The record is read once in onCreate and kept in
 * cachedMapInfo, which both menu callbacks read later. If the extra is missing or the lookup
 * returns null, the fields keep their layout defaults and the menu actions fall through to the
 * superclass.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.enableEdgeToEdge

import app.util.DateFormatter
import app.util.GeoUtils
import app.util.ScreenHelper
import app.util.UnitFormatter

import com.miberen.mapapp.lrt.MapTileUtils
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.EdgeToEdgeHelper

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * Show the details of a cached map.
 */
class CachedMapDetailsActivity : ToolbarActivity() {

    private lateinit var bulkMan: BulkDownloadManager
    private var cachedMapInfo: BulkDownloadManager.CachedMapInfo? = null
    private val percentFormat = NumberFormat.getPercentInstance()
    /**
     * Locale.US fixes the decimal separator to '.', and at most three fraction digits are kept, so
     * 47.12345 prints as "47.123".
     */
    private val coordFormat = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US))

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bulkMan = BulkDownloadManager.getInstance(this)

        // -1 marks an absent extra, so no lookup is attempted and cachedMapInfo stays null.
        val blkId = intent.getLongExtra("blk_id", -1L)
        if (blkId != -1L) {
            cachedMapInfo = bulkMan.getDownload(blkId)
        }

        setContentView(R.layout.activity_blk_map_details)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(rootView)
            enableEdgeToEdge()
        }

        // Everything below runs only when a record was found.
        cachedMapInfo?.let { cacheInfo ->
            setTitle("")
            findViewById<TextView>(R.id.tc_name).text = cacheInfo.tcName
            findViewById<TextView>(R.id.timestamp).text = DateFormatter.formatDate(cacheInfo.timestamp)
            findViewById<TextView>(R.id.layer_name).text = cacheInfo.name
            findViewById<TextView>(R.id.blk).text = MapTileUtils.getTypeLabel(this, cacheInfo)

            val tvMapWarning = findViewById<TextView>(R.id.map_info_warning)

            findViewById<TextView>(R.id.zoom_levels).text = "${cacheInfo.fromZoom} - ${cacheInfo.toZoom}"

            val latlon = AGeoPoint()
            // With no bbox, the point keeps whatever AGeoPoint() starts with, and those values are
            // printed.
            cacheInfo.bbox?.getNorthWest(latlon)
            val tvBBox = findViewById<TextView>(R.id.bbox)
            // The N and W labels are fixed and the sign is not stripped, so a western longitude
            // prints as, for example, "W -122.5".
            var bboxStr = "N ${coordFormat.format(latlon.latitude)}, W ${coordFormat.format(latlon.longitude)}"

            // The same point object is reused, so the north-west values are already in the string
            // before they are overwritten.
            cacheInfo.bbox?.getSouthEast(latlon)
            bboxStr += "\nS ${coordFormat.format(latlon.latitude)}, E ${coordFormat.format(latlon.longitude)}"
            tvBBox.text = bboxStr

            // This is a fraction that percentFormat scales by 100: 30 downloaded plus 20 existing
            // out of 200 gives 0.25, shown as 25%.
            val percentage = (cacheInfo.filesDownloaded + cacheInfo.filesExisting).toDouble() / cacheInfo.filesOverall.toDouble()
            val percentageStr = percentFormat.format(percentage)
            findViewById<TextView>(R.id.files).text = "${cacheInfo.filesDownloaded + cacheInfo.filesExisting} / ${cacheInfo.filesOverall} ($percentageStr)"

            findViewById<TextView>(R.id.size_bytes).text = UnitFormatter.formatBytesText(this, cacheInfo.sizeBytes)
            findViewById<TextView>(R.id.cache_path).text = cacheInfo.cachePath

            // The non-null cast requires the layout to contain this fragment.
            val mapPreviewFrag = supportFragmentManager.findFragmentById(R.id.map_preview_frag) as TileMapPreviewFragment
            mapPreviewFrag.setToggleVisible(false)

            val center = AGeoPoint()
            cacheInfo.bbox?.getCenter(center)
            // Starts at fromZoom and raises it to the zoom that fits the bbox into a square of the
            // shorter screen side, capped at toZoom. With from 8 and to 14, a fit of 11 gives 11,
            // a fit of 16 gives 14, and a fit of 5 gives 8.
            var zoom = cacheInfo.fromZoom
            cacheInfo.bbox?.let { bounds ->
                val screenWH = ScreenHelper.getScreenRect(this)
                val size = min(screenWH.height(), screenWH.width())
                val maxPossibleZoom = GeoUtils.zoomLevelFor(bbox = bounds, widthPx = size, heightPx = size)
                zoom = min(max(zoom, maxPossibleZoom), cacheInfo.toZoom)
            }

            // Without a layer, the warning line is hidden and the preview is never configured or
            // masked.
            val layer = bulkMan.getLayerFor(this, cacheInfo)
            if (layer != null) {
                tvMapWarning.text = if (layer.isTiledOverlay) getString(R.string.overlay) else getString(R.string.base_layer)
                val mapCfg = TileMapPreviewFragment.MapInitConfig(
                    mapLayer = layer,
                    centerLat = center.latitude,
                    centerLon = center.longitude,
                    zoom = zoom,
                    blockTouch = true
                )
                mapCfg.blockTouch = true
                mapCfg.tapZoomEnabled = true
                // The configuration must be applied before the bbox mask is drawn over it.
                mapPreviewFrag.applyInitConfig(this@CachedMapDetailsActivity, mapCfg)
                cacheInfo.bbox?.let { mapPreviewFrag.showMaskedBBox(it) }
            } else {
                tvMapWarning.visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Item ids 1 and 2 are the same literals that onOptionsItemSelected and
        // onPrepareOptionsMenu match on.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.blk_2_cache_map_details_menu_item_covered_tiles).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        menu.add(Menu.NONE, 2, Menu.NONE, R.string.download).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val cacheInfo = cachedMapInfo
        if (cacheInfo != null) {
            when (item.itemId) {
                1 -> {
                    Intent(this, CacheCoverageActivity::class.java).let {
                        // The coverage screen gets the cache id under the "_id" key.
                        it.putExtra("_id", cacheInfo.id)
                        startActivity(it)
                    }
                    return true
                }

                2 -> {
                    val intent = Intent(this, BulkDownloadProgressActivity::class.java)
                    // The progress screen gets the same id under a restart key instead.
                    intent.putExtra("toRestart_blDlInfoId", cacheInfo.id)
                    startActivity(intent)
                    return true
                }
            }
        }

        // This is reached when no record is loaded or the id is neither 1 nor 2.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The comparison with false hides Download both for complete caches and when cachedMapInfo
        // is null. It relies on onCreateOptionsMenu having added item 2.
        menu.findItem(2).isVisible = cachedMapInfo?.isComplete == false
        return true
    }
}
