/*
 * Tests the classic backup screen and the stored-tiles line of the layer details, each reached
 * from the map screen through StartFlow. Stores persist between tests, so the empty-store test
 * deletes all waypoints, tracks and routes itself before opening the screen. The static
 * FileProvider cache is cleared before each test. The layer test registers a custom tile layer,
 * writes two tile files into its cache folder, then finds the layer's row by scrolling the layer
 * list.
 */
package com.miberen.mapapp

import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import app.util.SharedFileHelper
import androidx.recyclerview.widget.RecyclerView
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import com.miberen.mapapp.backup.BackupActivity
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.model.WayPoint
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** The classic backup screen and the stored-tiles line of the layer details, each started from the map screen. */
@RunWith(RobolectricTestRunner::class)
class ClassicBackupTest {

    /**
     * A new flow per test instance; stopServer stops it after each test.
     */
    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    /** The FileProvider keeps the folders of the first test's app in a static cache (as in BackupTest). */
    @Before
    fun freshFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun openClassicBackup(): BackupActivity {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_backup_classic)
        return flow.follow(map, BackupActivity::class.java)
    }

    @Test
    fun classicBackupCountsTheStoresAndSavesTheZipToTheSharedFolder() {
        WayPointRepository.getOrCreate(app).insertWayPoint(WayPoint("Nevado de Toluca", 19.108, -99.758, 1000L))
        val screen = openClassicBackup()
        // Counts are filled asynchronously; the one inserted waypoint must show as 1 and enable
        // Save.
        assertTrue(flow.waitFor { screen.findViewById<TextView>(R.id.tvWayPoints).text == "1" })
        assertEquals("0", screen.findViewById<TextView>(R.id.tvTracks).text.toString())
        val save = screen.findViewById<Button>(R.id.btnSave)
        assertTrue(save.isEnabled)
        save.performClick()
        val result = screen.findViewById<TextView>(R.id.tvResult)
        // Waiting for both a result path and an enabled Save again means the save has finished.
        assertTrue(flow.waitFor { result.text.isNotEmpty() && save.isEnabled })
        val zip = File(result.text.toString())
        println("classic backup: $zip")
        // The result text is the zip's path, and the zip must sit directly in the shared folder.
        assertTrue(zip.path, zip.exists() && zip.parentFile == SharedFileHelper.getSharedDir(app))
        // The zip must hold meta.inf and waypoints.db.
        ZipFile(zip).use { z -> assertTrue(z.getEntry("meta.inf") != null && z.getEntry("waypoints.db") != null) }
    }

    @Test
    fun classicBackupOffersNoSaveWhenTheStoresAreEmpty() {
        // the stores are kept across tests (as in BackupTest): empty them
        val waypoints = WayPointRepository.getOrCreate(app)
        // The condition 1=1 matches every waypoint, so all of them are deleted.
        waypoints.deleteWayPointsByIds(waypoints.queryWayPoints("1=1", arrayOf()).map { it.id }.toLongArray())
        val tracks = TrackDatabase.getOrCreate(app)
        tracks.deleteTrack(64558L)
        tracks.deleteTracks(tracks.queryTrackInfos(null, null, null).map { it.id }.toLongArray())
        val routes = RouteDatabase.getOrCreate(app)
        routes.deleteRoutes(routes.queryRoutes(null, null, null, null).map { it.id }.toLongArray())
        val screen = openClassicBackup()
        assertTrue(flow.waitFor { screen.findViewById<TextView>(R.id.tvWayPoints).text == "0" })
        // With every count at zero, Save stays disabled.
        assertFalse(screen.findViewById<Button>(R.id.btnSave).isEnabled)
    }

    @Test
    fun layerDetailsShowTheStoredTilesOfTheLayer() {
        StartFlow.buyPro()
        val layers = DbLayerManager.getInstance(app)
        val tc = CustomTileCacheInfo()
        // The layer is served from /cached/ on the local server, and cached is the name the list
        // row shows below.
        tc.initialize(app, CustomTileCacheInfo.InitConfig("osm", "${flow.tiles.baseUrl()}/cached/", null, "cached", "cached",
            ".png", null, 0, 18, 256, true, false), MessageLog())
        layers.addCustomTileLayer(app, tc, true, true, null)!!
        // two tiles in the layer's cache folder, as the map stores them
        val dir = File(AppHelper.getBaseCacheDir(app), tc.localCacheName!!)
        // Tile files are laid out as z/x/y with no extension under the layer's cache folder: two
        // files make two stored tiles.
        File(dir, "3/1").mkdirs()
        File(dir, "3/1/2").writeBytes(ByteArray(1000))
        File(dir, "3/1/3").writeBytes(ByteArray(500))

        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_map_layers)
        val manager = flow.follow(map, ManageLayersListFragmentActivity::class.java)
        val list = manager.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(flow.waitFor { (list.adapter?.itemCount ?: 0) > 1 })
        // Scrolls each row into view and lays it out so its holder exists, stopping at the row
        // named cached; first() throws if no row matches.
        val pos = (0 until list.adapter!!.itemCount).first { i ->
            list.scrollToPosition(i); flow.frame(manager)
            list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.tv_name)?.text == "cached"
        }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        val details = flow.follow(manager, ManageLayerDetailsFragmentActivity::class.java)
        val stats = details.findViewById<TextView>(R.id.tv_cache_stats)
        assertTrue(flow.waitFor { stats.text.isNotEmpty() })
        println("layer details: ${stats.text}")
        // Only the prefix with the count of 2 is fixed.
        assertTrue(stats.text.toString(), stats.text.startsWith("Stored tiles: 2 ("))
    }
}
