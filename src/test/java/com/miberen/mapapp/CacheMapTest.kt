package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import app.db.TrackDatabase
import com.miberen.mapapp.FileShareHelper.ExportFormat
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import app.util.TileIterator
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.lrt.MapTileUtils
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.BBox84
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Caching the visible map area from the map screen: menu "Cache map area" (a pro feature), the zoom range screen,
 * the download run by the long-running task service with its progress screen, the tiles in the cache and the record
 * in bulkdownloads.db; then the rules it rests on (too many tiles, the tile server failing).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the purchase outlives a test: the free user's test first
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CacheMapTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    private val downloads get() = BulkDownloadManager.getInstance(app)

    init {
        StartFlow.serveTaskService()
        // naming the box asks the reverse geocoder: the local server, which knows no such query
        System.setProperty("mapapp.geocoder.base", flow.tiles.baseUrl())
    }

    @After
    fun stop() {
        flow.stop()
        System.clearProperty("mapapp.geocoder.base")
    }

    /** Play reports the pro purchase (as in ImportTest). */
    private fun openMap(): TileMapActivity {
        val map = flow.openMap()
        assertTrue(flow.showTiles(map))
        return map
    }

    private var box: BBox84? = null

    /** Menu "Cache map area" and the box's "Cache map" as a pro user; returns the zoom range screen. */
    private fun openZoomScreen(map: TileMapActivity): CacheMapSpecifyZoomActivity {
        StartFlow.buyPro()
        box = flow.cacheMapBox(map)
        return flow.follow(map, CacheMapSpecifyZoomActivity::class.java)
    }

    private fun expectedTiles(map: TileMapActivity, zoom: Int): Set<String> {
        val box = box!!
        val set = LinkedHashSet<String>()
        TileIterator().iterate(BBox84(box), zoom, zoom + 1, object : TileIterator.Callback {
            override fun onRange(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}
            override fun onTile(x: Long, y: Long, zoom: Int) { set.add("$zoom/$x/$y") }
            override fun onDone() {}
            override fun isCancelled() = false
        })
        return set
    }

    @Test
    fun aFreeUserIsToldCachingIsAProFeature() {
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.menu_cache_map)
        assertEquals(app.getString(R.string.cache_map_pro_only), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(map).nextStartedActivity)
    }

    @Test
    fun cachesTheVisibleAreaOverTwoZoomLevels() {
        val map = openMap()

        val zoom = map.getMapView().zoomLevel
        val layer = map.getMapView().tiledMapLayer!!
        val screen = openZoomScreen(map)
        val expected = expectedTiles(map, zoom)
        val cacheDir = AppHelper.getBaseCacheDir(app)
        val cachedBefore = expected.filter { File(cacheDir, tileFile(layer, it)).exists() }.toSet()
        val servedBefore = flow.tiles.requestCount()
        val before = downloads.queryDownloads()?.size ?: 0

        assertEquals(zoom, screen.findViewById<NumberPicker>(R.id.np_zoom_from).value)
        assertEquals(zoom + 1, screen.findViewById<NumberPicker>(R.id.np_zoom_to).value)
        // the box's area (the middle of the map as drawn), not the whole visible area
        assertEquals(box!!.toSerializedString(), screen.intent.getStringExtra("bboxString"))
        assertTrue(map.getMapView().getVisibleBoundingBox().let { it.latSpan > box!!.latSpan && it.lonSpan > box!!.lonSpan })
        assertNull(map.getMapActionController().trimBoxActionMode)
        assertEquals("${expected.size} tiles", screen.findViewById<TextView>(R.id.tv_cache_info).text.toString())
        screen.findViewById<Button>(R.id.bt_cache_start).performClick()
        flow.follow(screen, BulkDownloadProgressActivity::class.java)

        assertTrue(flow.waitFor(60) { downloads.queryDownloads()?.firstOrNull()?.filesOverall ?: -1 > 0 })
        val record = downloads.queryDownloads()!!.first()
        assertEquals(before + 1, downloads.queryDownloads()!!.size)
        assertEquals("bbox", record.type)
        assertEquals(zoom, record.fromZoom)
        assertEquals(zoom + 1, record.toZoom)
        assertEquals(expected.size.toLong(), record.filesOverall)
        assertEquals(expected.size.toLong(), record.filesDownloaded + record.filesExisting)
        // exactly the tiles of the box and the two levels inside the layer's bounds that were not cached yet were
        // fetched, and all of them are cached now
        val inBounds = expected.filter { val (z, x, y) = it.split("/"); MapTileUtils().supportsBlock(layer, x.toLong(), y.toLong(), z.toInt()) }.toSet()
        val fetched = flow.tiles.requestedTiles().drop(servedBefore).toSet()
        assertTrue(fetched.isNotEmpty())
        assertEquals(inBounds - cachedBefore, fetched)
        assertTrue(inBounds.all { File(cacheDir, tileFile(layer, it)).exists() })
    }

    private fun tileFile(layer: TiledMapLayer, zxy: String): String {
        val (z, x, y) = zxy.split("/")
        return layer.getTileFileNameFor(x.toLong(), y.toLong(), z.toInt())
    }

    @Test
    fun reportsAnIncompleteCacheWhenTheTileServerFails() {
        val map = openMap()
        val screen = openZoomScreen(map)
        flow.tiles.stop()
        val before = downloads.queryDownloads()?.size ?: 0
        screen.findViewById<Button>(R.id.bt_cache_start).performClick()
        val progress = flow.follow(screen, BulkDownloadProgressActivity::class.java)
        val details = progress.findViewById<TextView>(R.id.tv_details)
        assertTrue(flow.waitFor(60) { details.text.toString() == app.getString(R.string.cacheMapIncomplete) })
        val record = downloads.queryDownloads()!!.first()
        assertEquals(before + 1, downloads.queryDownloads()!!.size)
        assertEquals(0L, record.filesDownloaded)
        assertTrue(!record.isComplete)
    }

    /** The track [name] through [lats] (lon -99.2), imported from GPX (a pro feature: bought first); its details' "cache map": the track and the zoom screen. */
    private fun openTrackZoomScreen(name: String, lats: List<Double>): Pair<Long, CacheMapSpecifyZoomActivity> {
        StartFlow.buyPro()
        val pts = lats.joinToString("") { "<trkpt lat=\"$it\" lon=\"-99.2\"></trkpt>" }
        val f = File(app.filesDir, "$name.gpx").apply {
            writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
                "<trk><name>$name</name><trkseg>$pts</trkseg></trk></gpx>")
        }
        val trackId = TrackDatabase.getOrCreate(app).importTrack(app, ExportFormat.GPX, Uri.fromFile(f), name, null, null)!!.first()
        val details = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java,
            Intent(app, TrackDetailsFragmentActivity::class.java).putExtra("trackId", trackId)).setup().get()
        flow.idle()
        shadowOf(details).clickMenuItem(30)
        return trackId to flow.follow(details, CacheMapSpecifyZoomActivity::class.java)
    }

    @Test
    fun cachesTheMapAlongATrack() {
        val map = openMap()
        val (trackId, screen) = openTrackZoomScreen("walk", listOf(19.300, 19.305, 19.310, 19.318))
        val served = flow.tiles.requestCount()
        screen.findViewById<Button>(R.id.bt_cache_start).performClick()
        flow.follow(screen, BulkDownloadProgressActivity::class.java)
        assertTrue(flow.waitFor(60) { downloads.queryDownloads()?.firstOrNull()?.let { it.type == "track" && it.filesOverall > 0 } == true })
        val record = downloads.queryDownloads()!!.first()
        assertEquals(trackId, record.itemId)
        assertEquals(record.filesOverall, record.filesDownloaded + record.filesExisting)
        assertTrue(flow.tiles.requestCount() > served)
        assertTrue(map.getMapView().tiledMapLayer != null)
    }

    @Test
    fun stoppingTheTaskCancelsTheDownload() {
        val map = openMap()
        val screen = openZoomScreen(map)
        val to = screen.findViewById<NumberPicker>(R.id.np_zoom_to)
        to.value = minOf(to.maxValue, to.value + 3)
        val before = downloads.queryDownloads()?.size ?: 0
        screen.findViewById<Button>(R.id.bt_cache_start).performClick()
        val progress = flow.follow(screen, BulkDownloadProgressActivity::class.java)
        // the Stop item, once the task runs (the screen then shows the task's title)
        assertTrue(flow.waitFor(30) { progress.title?.startsWith(app.getString(R.string.cache_tile_bbox)) == true })
        // the progress notification carries the task's stop button
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        assertTrue(flow.waitFor(30) { notifications.getNotification(1234)?.actions?.any { it.title == app.getString(R.string.stop_task) } == true })
        shadowOf(progress).clickMenuItem(android.view.Menu.FIRST)
        val details = progress.findViewById<TextView>(R.id.tv_details)
        assertTrue(flow.waitFor(60) { details.text.toString() == app.getString(R.string.cacheMapCancelled) })
        // fewer than 100 tiles done: the record is dropped
        assertEquals(before, downloads.queryDownloads()?.size ?: 0)
    }

    @Test
    fun stoppingTheDownloadAlongATrackKeepsTheCountsOfTheTilesDone() {
        openMap()
        // a track of 330 km: well over a thousand tiles along it over the layer's three highest zoom levels
        val (trackId, screen) = openTrackZoomScreen("long", (0..300).map { 19.0 + it * 0.01 })
        val to = screen.findViewById<NumberPicker>(R.id.np_zoom_to).apply { value = maxValue }
        screen.findViewById<NumberPicker>(R.id.np_zoom_from).value = to.value - 2
        val served = flow.tiles.requestCount()
        screen.findViewById<Button>(R.id.bt_cache_start).performClick()
        val progress = flow.follow(screen, BulkDownloadProgressActivity::class.java)
        // Stop once the task fetched its first tile (restarting on failures is on by default)
        assertTrue(flow.waitFor(30) { flow.tiles.requestedTiles().drop(served).any { it.startsWith("${to.value - 2}/") } })
        shadowOf(progress).clickMenuItem(android.view.Menu.FIRST)
        val text = progress.findViewById<TextView>(R.id.tv_details)
        assertTrue(flow.waitFor(60) { text.text.toString() == app.getString(R.string.cacheMapCancelled) })
        val record = downloads.queryDownloads()!!.first()
        assertEquals(trackId, record.itemId)
        assertTrue("${record.filesDownloaded} of ${record.filesOverall}", record.filesDownloaded > 0 && record.filesDownloaded + record.filesExisting < record.filesOverall)
    }

    @Test
    fun refusesARangeWithTooManyTiles() {
        val map = openMap()
        val screen = openZoomScreen(map)
        val to = screen.findViewById<NumberPicker>(R.id.np_zoom_to)
        to.value = to.maxValue
        screen.findViewById<Button>(R.id.bt_cache_start).performClick()
        flow.idle()
        assertTrue(screen.findViewById<TextView>(R.id.tv_cache_error).text.startsWith("Too many tiles"))
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(!screen.isFinishing)
    }
}
