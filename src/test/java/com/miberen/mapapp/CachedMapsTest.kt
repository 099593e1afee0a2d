package com.miberen.mapapp

import androidx.appcompat.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.download.ADownloadService
import com.miberen.mapapp.layers.BBoxLayer
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.stubs.TileServerStub
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The cached maps list after caching an area (view it on the map, its details, delete it with its tiles), and a
 * Mapsforge map file downloaded by the download service from the page the app's web API names.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CachedMapsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    private val downloads get() = BulkDownloadManager.getInstance(app)

    init {
        StartFlow.serveTaskService()
        System.setProperty("mapapp.geocoder.base", flow.tiles.baseUrl())
    }

    /** Each test's app has its own data folder: the manager opens its bulkdownloads.db there. */
    @Before
    fun freshManager() = BulkDownloadManager.reset()

    @After
    fun stop() {
        flow.stop()
        System.clearProperty("mapapp.geocoder.base")
    }

    /** Caches the visible area (map menu, zoom screen, Start); the finished download opens the cached maps list. */
    private fun cacheArea(): Pair<TileMapActivity, CachedMapsListActivity> {
        val map = flow.openMap()
        assertTrue(flow.showTiles(map))
        StartFlow.buyPro()
        flow.cacheMapBox(map)
        val zoom = flow.follow(map, CacheMapSpecifyZoomActivity::class.java)
        zoom.findViewById<Button>(R.id.bt_cache_start).performClick()
        val progress = flow.follow(zoom, BulkDownloadProgressActivity::class.java)
        assertTrue(flow.waitFor(90) { shadowOf(progress).peekNextStartedActivity() != null })
        val list = flow.follow(progress, CachedMapsListActivity::class.java)
        assertTrue(flow.waitFor { rows(list).adapter?.itemCount == 1 && actionMode(list) != null })
        return map to list
    }

    private fun rows(list: CachedMapsListActivity) = list.findViewById<RecyclerView>(android.R.id.list)

    /** The list's selection action mode (the finished download's record comes selected). */
    private fun actionMode(list: CachedMapsListActivity): ActionMode? =
        CachedMapsListActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as ActionMode?

    /** A tap on the row selects it (each action ends the selection). */
    private fun select(list: CachedMapsListActivity) {
        flow.frame(list)
        rows(list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        flow.idle()
    }

    private fun pressAction(list: CachedMapsListActivity, id: Int) {
        actionMode(list)!!.menu.performIdentifierAction(id, 0)
        flow.idle()
    }

    private fun dialog(screen: FragmentActivity): AlertDialog? {
        flow.idle()
        return (screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dialog as AlertDialog?
    }

    @Test
    fun listsTheCachedAreaShowsItOnTheMapAndItsDetails() {
        val (map, list) = cacheArea()
        val record = downloads.queryDownloads()!!.single()
        flow.frame(list)
        val texts = flow.textsOnScreen(list)
        assertTrue(texts.toString(), texts.contains("Zoom levels: ${record.fromZoom}  - ${record.toZoom}"))
        assertTrue(texts.contains("100%"))

        pressAction(list, 5)
        val shown = flow.follow(list, TileMapActivity::class.java)
        val boxLayer = shown.getMapView().getViewOverlays().filterIsInstance<BBoxLayer>().single()
        val drawn = BBoxLayer::class.java.getDeclaredField("bbox").apply { isAccessible = true }.get(boxLayer) as BBox84
        assertEquals(record.bbox!!.toSerializedString(), drawn.toSerializedString())
        val center = shown.getMapView().getMapCenter()
        assertTrue(record.bbox!!.contains(center.latitude, center.longitude))
        assertEquals(map.getMapView().tiledMapLayer!!.javaClass, shown.getMapView().tiledMapLayer!!.javaClass)

        select(list)
        pressAction(list, 6)
        val details = flow.follow(list, CachedMapDetailsActivity::class.java)
        assertEquals("${record.fromZoom} - ${record.toZoom}", details.findViewById<TextView>(R.id.zoom_levels).text.toString())
        assertEquals(record.cachePath, details.findViewById<TextView>(R.id.cache_path).text.toString())

        // Coverage: per zoom level, the box's tiles found in the cache
        select(list)
        pressAction(list, 2)
        val coverage = flow.follow(list, CacheCoverageActivity::class.java).findViewById<TextView>(R.id.coverage_text)
        assertTrue(flow.waitFor { coverage.text.isNotEmpty() })
        val lines = coverage.text.lines()
        assertEquals(record.toZoom - record.fromZoom + 1, lines.size)
        lines.forEachIndexed { i, line ->
            val (z, found, total) = Regex("Zoom (\\d+): (\\d+) of (\\d+) tiles").matchEntire(line)!!.destructured
            assertEquals(record.fromZoom + i, z.toInt())
            assertTrue(line, found.toInt() in 1..total.toInt())
        }
    }

    @Test
    fun deletesTheCachedAreaWithItsTiles() {
        val (map, list) = cacheArea()
        val layer = map.getMapView().tiledMapLayer!!
        val record = downloads.queryDownloads()!!.single()
        val cacheDir = AppHelper.getBaseCacheDir(app)
        fun cached() = flow.tiles.requestedTiles().map { val (z, x, y) = it.split("/"); File(cacheDir, layer.getTileFileNameFor(x.toLong(), y.toLong(), z.toInt())) }
            .filter { it.exists() }
        // the last tile files may still be written when the list shows
        assertTrue(record.filesDownloaded > 0 && flow.waitFor { cached().size.toLong() >= record.filesDownloaded })
        val tiles = cached()

        pressAction(list, 1)
        val confirm = dialog(list)!!
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(flow.waitFor(30) { downloads.queryDownloads()?.isEmpty() == true })
        assertTrue(flow.waitFor(30) { tiles.none { it.exists() } })
        assertTrue(flow.waitFor { list.findViewById<TextView>(android.R.id.empty).visibility == android.view.View.VISIBLE })
    }

    @Test
    fun cancellingTheDeletionKeepsTheCachedArea() {
        val (map, list) = cacheArea()
        val manager = downloads
        val record = manager.queryDownloads()!!.single()
        // a second cached map over the same area: the deletion then updates it, which needs the manager
        manager.insertDownload(app, "bbox", "Other", null, map.getMapView().tiledMapLayer!!, record.bbox!!, record.fromZoom, record.toZoom, 1f)
        // while the test holds the manager the deletion can't end: Cancel in its progress dialog comes first
        synchronized(manager) {
            pressAction(list, 1)
            dialog(list)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            flow.idle()
            ((list.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as android.app.AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "Delete anyway"
            flow.idle()
            ((list.supportFragmentManager.findFragmentByTag("pgr_frg") as DialogFragment).dialog as android.app.AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick() // Cancel
        }
        assertTrue(flow.waitFor(30) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.task_cancelled_msg) })
        assertEquals(record.id, manager.getDownload(record.id)?.id)
    }

    /** The download service, bound as the system binds it (its own binder); started by the intents the app sends. */
    private val downloadService by lazy {
        Robolectric.buildService(ADownloadService::class.java).create().also {
            val bind = Intent(app, ADownloadService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ADownloadService::class.java), it.get().onBind(bind))
        }
    }

    /** The start intents of the download service (a bind is recorded as a started service too: it has no request). */
    private fun startedDownloads() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == ADownloadService::class.java.name && it.hasExtra("request") }.toList()

    /** Layer manager, Actions, "Add Mapsforge map": the page of map files the web API names. */
    private fun openDownloadPage(): Pair<BrowseMapsforgeMapsFragmentActivity, WebView> {
        val map = flow.openMap()
        StartFlow.buyPro()
        shadowOf(map).clickMenuItem(R.string.menu_map_layers)
        val manager = flow.follow(map, ManageLayersListFragmentActivity::class.java)
        flow.pickLayerAction(manager, R.string.add_mapsforge_map)
        val browse = flow.follow(manager, BrowseMapsforgeMapsFragmentActivity::class.java)
        assertTrue(flow.waitFor { browse.findViewById<WebView>(R.id.web_view) != null })
        val web = browse.findViewById<WebView>(R.id.web_view)
        assertEquals("${flow.tiles.baseUrl()}/mf_idx/", shadowOf(web).lastLoadedUrl)
        return browse to web
    }

    /** A tap on the page's link to a map file, as the web view hands it to its client. */
    private fun tapMapLink(web: WebView): String {
        val url = "${flow.tiles.baseUrl()}/mf_idx/mexico.map"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
        return url
    }

    @Test
    fun downloadsAMapsforgeMapFile() {
        val (browse, web) = openDownloadPage()
        tapMapLink(web)
        val ask = { (browse.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dialog as android.app.AlertDialog? }
        assertTrue(flow.waitFor { ask() != null })
        assertTrue(shadowOf(ask()!!).message.toString().contains("mexico.map"))
        downloadService
        ask()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        downloadService.withIntent(startedDownloads().single()).startCommand(0, 1)

        val file = File(BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app), "mexico.map")
        assertTrue(flow.waitFor(30) { browse.isFinishing })
        assertArrayEquals(TileServerStub.mapFile("mexico.map"), file.readBytes())
        assertFalse(File(file.parentFile, "mexico.map.dwn").exists())
        // the app hands the finished map file to the Mapsforge layer screen
        var next: Intent? = null
        assertTrue(flow.waitFor { next = next ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.hasExtra("fpath") }; next != null })
        assertEquals(file.absolutePath, next!!.getStringExtra("fpath"))
    }

    @Test
    fun offlineTheDownloadIsRefused() {
        val (browse, web) = openDownloadPage()
        tapMapLink(web)
        val ask = { (browse.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dialog as android.app.AlertDialog? }
        assertTrue(flow.waitFor { ask() != null })
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ask()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        assertTrue(flow.waitFor { shadowOf(ask() ?: return@waitFor false).message.toString() == app.getString(R.string.network_unavailable) })
        assertTrue(startedDownloads().isEmpty())
        assertFalse(File(BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app), "mexico.map").exists())
    }
}
