/*
 * Drives backup and restore through the Compose screens of JPCBackupActivity and
 * JPCRestoreActivity, reading and clicking them through Compose semantics rather than views.
 * nodes() finds the first Compose root in a window's view tree and flattens its unmerged semantics
 * tree; texts, button, click and enabled all work on that list. frames() advances the main looper
 * clock after each action so Compose can recompose. The stores are filled by store(), emptied by
 * wipe() and compared through names(). View models are read directly to wait for results the
 * screen shows later.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import com.miberen.mapapp.FileShareHelper.ExportFormat
import androidx.lifecycle.ViewModelProvider
import app.backup.RestoreViewModel
import com.miberen.mapapp.backup.BackupViewModel
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.backup.JPCBackupActivity
import com.miberen.mapapp.backup.JPCRestoreActivity
import com.miberen.mapapp.model.WayPoint
import org.junit.After
import org.junit.Before
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Backup and restore as the user runs them: map menu "Backup and restore", Create backup, then Restore on the result,
 * the parts to restore and the confirmation; the stores hold again what they held when the backup was made.
 */
@RunWith(RobolectricTestRunner::class)
class BackupTest {

    /**
     * A fresh StartFlow for each test instance; flow.stop() tears it down after each test.
     */
    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters fetch the repository again on every access rather than holding one.
     */
    private val waypoints get() = WayPointRepository.getOrCreate(app)
    private val tracks get() = TrackDatabase.getOrCreate(app)
    private val routes get() = RouteDatabase.getOrCreate(app)

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun stopServer() = flow.stop()

    /** The FileProvider keeps the folders of the first test's app in a static cache; each test has its own. */
    @Before
    fun freshFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Restoring is a pro feature: Play reports the pro purchase (as in ImportTest). */
    private fun wipe() {
        tracks.deleteTrack(64558L) // points left by a recording
        // Each store is emptied by querying every row ("1=1" with no arguments for waypoints),
        // collecting the IDs and deleting them in one call.
        waypoints.deleteWayPointsByIds(waypoints.queryWayPoints("1=1", arrayOf()).map { it.id }.toLongArray())
        tracks.deleteTracks(tracks.queryTrackInfos(null, null, null).map { it.id }.toLongArray())
        routes.deleteRoutes(routes.queryRoutes(null, null, null, null).map { it.id }.toLongArray())
    }

    /**
     * Writes a GPX 1.1 document into the app's files folder and returns a file URI for the
     * importers to read.
     */
    private fun gpx(name: String, body: String) = Uri.fromFile(File(app.filesDir, "$name.gpx").apply {
        writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">$body</gpx>")
    })

    /**
     * Fills the stores with two waypoints, one track and one route, so the counts shown later are
     * 2, 1 and 1.
     */
    private fun store() {
        waypoints.insertWayPoint(WayPoint("Cerro Ajusco", 19.21, -99.26, 1000L))
        waypoints.insertWayPoint(WayPoint("Desierto de los Leones", 19.31, -99.31, 2000L))
        // Four track points at latitudes 19.30 to 19.33, timed one minute apart.
        val pts = (0..3).joinToString("") { "<trkpt lat=\"19.3${it}\" lon=\"-99.2\"><time>2024-03-02T08:0$it:00Z</time></trkpt>" }
        tracks.importTrack(app, ExportFormat.GPX, gpx("trk", "<trk><name>Ridge walk</name><trkseg>$pts</trkseg></trk>"), "Ridge walk", null, null)
        // Three route points at latitudes 19.40 to 19.42.
        val rpts = (0..2).joinToString("") { "<rtept lat=\"19.4${it}\" lon=\"-99.1\"/>" }
        routes.importRoute(app, ExportFormat.GPX, gpx("rte", "<rte><name>Bike route</name>$rpts</rte>"), "Bike route", null, null)
    }

    /**
     * Waypoint names are sorted so the comparison ignores query order; tracks and routes hold at
     * most one entry each here.
     */
    private fun names() = Triple(
        waypoints.queryWayPoints("1=1", arrayOf()).map { it.getName() }.sorted(),
        tracks.queryTrackInfos(null, null, null).map { it.getName() },
        routes.queryRoutes(null, null, null, null).map { it.getName() })

    /** Lets Compose compose and draw: the clock goes on frame by frame. */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * If the window holds no Compose root the list stays empty, so every lookup built on it finds
     * nothing.
     */
    private fun nodes(root: View): List<SemanticsNode> {
        // Depth-first search through the view tree for the first view that is a Compose root.
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        // Pre-order walk: a parent comes before its children, which button() relies on when it
        // takes the last match.
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        // The unmerged tree keeps each node's own texts and actions apart instead of folding them
        // into parents.
        compose(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Texts come out in tree order, and the sublist check against "Waypoints" in the first test
     * depends on that order.
     */
    private fun texts(root: View) = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Gathers a node's texts and those of all its descendants, so a clickable container labelled
     * by a child Text still matches.
     */
    private fun textsIn(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { textsIn(it) }

    /** The clickable node that shows [text] (the last one: a dialog's button comes after its title). */
    private fun button(root: View, text: String) = nodes(root).last { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && text in textsIn(n)
    }

    /**
     * Runs the node's click action, then advances frames so the screen reacts. With no matching
     * node, last() throws.
     */
    private fun click(root: View, text: String) {
        button(root, text).config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /**
     * A node counts as enabled when it has no Disabled property.
     */
    private fun enabled(root: View, text: String) = button(root, text).config.getOrNull(SemanticsProperties.Disabled) == null

    /**
     * Advances frames on every poll; otherwise Compose would not progress while waiting.
     */
    private fun waitFor(done: () -> Boolean) = flow.waitFor { frames(); done() }

    /**
     * Opens the map, picks the backup menu item and returns the JPCBackupActivity that was
     * started.
     */
    private fun openBackup(): JPCBackupActivity {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_backup)
        return flow.follow(map, JPCBackupActivity::class.java)
    }

    /**
     * Full round trip: fill the stores, back up, wipe, restore all parts, and expect the same
     * names back.
     */
    @Test
    fun backupOfWaypointsTrackAndRouteIsRestoredAfterTheyAreWiped() {
        // Restoring needs the pro purchase, so it is bought before any screen opens.
        StartFlow.buyPro()
        wipe()
        store()
        // Captured after store() and compared with the stores after the restore at the end.
        val before = names()
        assertEquals(listOf("Cerro Ajusco", "Desierto de los Leones"), before.first)
        assertEquals(1, before.second.size)
        assertEquals(1, before.third.size)

        val backup = openBackup()
        val root = backup.window.decorView
        val vm = ViewModelProvider(backup)[BackupViewModel::class.java]
        // Waits until Create backup is enabled and the waypoint count "2" is shown. The failure
        // message adds the view model's count.
        assertTrue(texts(root).toString() + vm.waypointCount.longValue, waitFor { enabled(root, "Create backup") && "2" in texts(root) })
        val shown = texts(root)
        // the counts of the stores: 2 waypoints, 1 track, 1 route
        assertEquals(listOf("Waypoints", "2", "Tracks", "1", "Routes", "1"), shown.subList(shown.indexOf("Waypoints"), shown.indexOf("Waypoints") + 6))
        click(root, "Create backup")
        // Waits until the view model reports a result from the backup that was just started.
        assertTrue(waitFor { ViewModelProvider(backup)[BackupViewModel::class.java].backupResult().value != null })
        val result = ViewModelProvider(backup)[BackupViewModel::class.java].backupResult().value!!
        assertTrue(result.error().toString(), result.isSuccess())
        val file = result.file()!!
        // Backups get the .atlbackup extension.
        assertTrue(file.name.endsWith(".atlbackup"))
        val entries = ZipFile(file).use { z -> z.entries().toList().map { it.name } }
        // The zip holds meta.inf plus one database file per store.
        assertTrue(entries.toString(), entries.containsAll(listOf("meta.inf", "waypoints.db", "tracks.db", "routes.db")))
        assertTrue(texts(root).toString(), waitFor { "Backup created" in texts(root) })
        // the backup is offered to share
        assertTrue(waitFor { shadowOf(backup).peekNextStartedActivity() != null })
        // The share is a chooser intent; reading it also consumes it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(backup).nextStartedActivity.action)

        // Wiped again, so only the restore can bring the data back.
        wipe()
        assertEquals(Triple(emptyList<String>(), emptyList<String>(), emptyList<String>()), names())

        // Restore on the backup screen opens JPCRestoreActivity for the new file.
        click(root, "Restore")
        val restore = flow.follow(backup, JPCRestoreActivity::class.java)
        val rroot = restore.window.decorView
        assertTrue(texts(rroot).toString(), waitFor { enabled(rroot, "Restore") })
        val options = texts(rroot)
        // The restore screen lists the backup's title and a count for each part.
        assertTrue(options.toString(), options.containsAll(listOf("Mexico Topo Maps", "2 waypoints", "1 track", "1 route")))
        click(rroot, "Restore")
        // The confirmation is a separate dialog window with its own Compose root, so its decor
        // view is searched next.
        val dialog = ShadowDialog.getLatestDialog()
        click(dialog.window!!.decorView, "Restore")
        // Waits until the restore view model reports completion.
        assertTrue(waitFor { ViewModelProvider(restore)[RestoreViewModel::class.java].getRestoreDone().value })
        // Only names are compared; row IDs may differ after a restore.
        assertEquals(before, names())
    }

    /**
     * Restore must stay disabled while every part is switched off and turn on again once any part
     * is on.
     */
    @Test
    fun restoreIsEnabledOnlyWhileAPartIsChosen() {
        StartFlow.buyPro()
        wipe()
        store()
        val backup = openBackup()
        val root = backup.window.decorView
        // Waits until Create backup is enabled before clicking it.
        assertTrue(waitFor { enabled(root, "Create backup") })
        click(root, "Create backup")
        assertTrue(texts(root).toString(), waitFor { "Backup created" in texts(root) })
        click(root, "Restore")
        val restore = flow.follow(backup, JPCRestoreActivity::class.java)
        val rroot = restore.window.decorView
        // Waits until the restore screen has loaded and its button is enabled.
        assertTrue(texts(rroot).toString(), waitFor { enabled(rroot, "Restore") })
        // every part switched off: nothing to restore
        fun switches() = nodes(rroot).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // Only switches that are on get clicked, and frames advance after each click.
        switches().filter { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On }
            .forEach { it.config[SemanticsActions.OnClick].action!!.invoke(); frames() }
        // With all parts off, the Restore button carries the Disabled property.
        assertFalse(enabled(rroot, "Restore"))
        // one part (waypoints) on again
        switches().first().config[SemanticsActions.OnClick].action!!.invoke()
        // Advances frames so the button's state reflects the switch that was turned back on.
        frames()
        assertTrue(enabled(rroot, "Restore"))
    }

    /**
     * A zip holding only waypoints.db and no meta.inf must yield no restore result and a disabled
     * Restore button.
     */
    @Test
    fun zipWithoutMetaInfOffersNothingToRestore() {
        StartFlow.buyPro()
        val zip = File(app.filesDir, "nometa.atlbackup")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("waypoints.db")); it.write(ByteArray(16)); it.closeEntry() }
        // as the import chooser starts it for a picked .atlbackup file
        val intent = Intent(app, JPCRestoreActivity::class.java).putExtra("backup_file_uri", Uri.fromFile(zip))
        // The activity is built directly from that intent, without going through the map or the
        // backup screen.
        val restore = Robolectric.buildActivity(JPCRestoreActivity::class.java, intent).setup().get()
        val root = restore.window.decorView
        // The wait ends once loading has stopped or no result is set.
        assertTrue(waitFor { !ViewModelProvider(restore)[RestoreViewModel::class.java].getLoading().value || ViewModelProvider(restore)[RestoreViewModel::class.java].getResult().value == null })
        frames()
        // No result is produced for this file.
        assertNull(ViewModelProvider(restore)[RestoreViewModel::class.java].getResult().value)
        assertFalse(enabled(root, "Restore"))
        // The title stays empty.
        assertEquals("", ViewModelProvider(restore)[RestoreViewModel::class.java].getTitle().value)
    }

    @Test
    fun backupIsRefusedWhileATrackIsRecorded() {
        // Enables GPS, exempts the app from battery optimisation and grants both location
        // permissions, so a recording can start here.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Clears the same track ID that wipe() clears, before the recording starts.
        tracks.deleteTrack(64558L)
        // Waits for the service as well, because the menu action below needs getTrackingService().
        val map = flow.openMap(waitForService = true)
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        // Waits until bit 2 of the tracking service's state is set after the record menu item.
        assertTrue(flow.waitFor { map.getTrackingService()!!.state and 2 != 0 })
        shadowOf(map).clickMenuItem(R.string.menu_backup)
        val backup = flow.follow(map, JPCBackupActivity::class.java)
        val root = backup.window.decorView
        // Waits until the backup view model reports that the service is not idle.
        assertTrue(texts(root).toString(), waitFor { !ViewModelProvider(backup)[BackupViewModel::class.java].serviceIdle().value })
        frames()
        // The screen shows a recording warning, and no Create backup text appears.
        assertTrue(texts(root).toString(), texts(root).any { it.startsWith("A track is being recorded") })
        assertFalse("Create backup" in texts(root))
        // Stops the recording that this test started.
        map.getTrackingService()!!.stopTrack()
    }
}
