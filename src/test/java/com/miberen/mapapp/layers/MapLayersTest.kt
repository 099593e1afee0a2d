/*
 * Drives map layer features under Robolectric from the map screen and its layer manager. It covers
 * adding an online layer against the test tile server, the error for a URL that serves no tile,
 * deleting stray cache files, and a user overlay's details page. It also covers adding an MBTiles
 * file and a local tile folder, rejecting a file that is no database, and toggling a built-in
 * overlay from the picker. Each test opens screens through the shared `flow`, clicks views and
 * menu items, then waits with `flow.waitFor` for the screen or the layer database to change.
 * Results are read from the database through DbLayerManager and from the requests the tile server
 * logged. Fixture files are deleted or overwritten before being written.
 */
package com.miberen.mapapp.layers

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.DefaultTileSource
import com.miberen.mapapp.LayerListFragment2
import com.miberen.mapapp.MapLayerToggleTabsDialogFragment
import com.miberen.mapapp.ManageLayerDetailsFragmentActivity
import com.miberen.mapapp.ManageLayersListFragmentActivity
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.manager.ILayerManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.content.Intent
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity
import java.io.ByteArrayOutputStream
import java.io.File
import com.miberen.mapapp.AddLocalCacheLayerFragmentActivity
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Map layers as the user adds and manages them: the map screen's menu, Map layers, then the layer manager's actions. */
@RunWith(RobolectricTestRunner::class)
class MapLayersTest {

    /**
     * JUnit makes a new instance per test, so each test has its own flow and tile server.
     */
    private val flow = StartFlow()
    /**
     * A getter, not a stored value, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use against the current application.
     */
    private val layers get() = DbLayerManager.getInstance(app)

    @After
    fun stopServer() = flow.stop()

    /** The app's message dialog (a confirmation) shown on the screen. */
    private fun confirmDialog(screen: FragmentActivity): android.app.AlertDialog {
        flow.idle()
        // Idling first lets a dialog shown by the last click be added before the "dialog" tag is
        // looked up; the cast is to the framework AlertDialog, not the androidx one imported
        // above.
        return (screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as android.app.AlertDialog
    }

    /** The layer manager's Actions menu, then the action with the given label. */
    private fun <T : Activity> startAction(manager: ManageLayersListFragmentActivity, label: Int, target: Class<T>): T {
        flow.pickLayerAction(manager, label)
        return flow.follow(manager, target)
    }

    /**
     * The button's label changes between presses, so tests wait on that label before pressing
     * again.
     */
    private fun proceed(wizard: Activity) {
        wizard.findViewById<Button>(R.id.btProceed).performClick()
        flow.idle()
    }

    @Test
    fun onlineLayerFromTheTileServerIsSavedAndShownOnTheMap() {
        val (map, manager) = flow.openLayerManager()
        val wizard = startAction(manager, R.string.add_online_layer, AddTiledOnlineLayerFragmentActivity2::class.java)
        flow.idle()
        wizard.findViewById<EditText>(R.id.et_base_url).setText("${flow.tiles.baseUrl()}/mytiles/")
        // first press: the wizard asks the server for a preview tile
        proceed(wizard)
        // A path under /mytiles/ in the server log shows the preview request reached the server.
        assertTrue(flow.waitFor { flow.tiles.requestedPaths().any { it.startsWith("/mytiles/") } })
        assertTrue(flow.waitFor { wizard.findViewById<Button>(R.id.btProceed).text == wizard.getString(R.string.next) })
        // second press: the name page, named after the URL
        proceed(wizard)
        // The URL's last path part "mytiles" comes back as the name "Mytiles".
        assertTrue(flow.waitFor { wizard.findViewById<EditText>(R.id.etLayerName).text.toString() == "Mytiles" })
        // the box: a tap opens the box picker over a small map, OK shows the picked box
        val box = wizard.findViewById<android.widget.TextView>(R.id.tvBBox)
        box.performClick()
        flow.idle()
        // Collects fragments at every depth through child managers, since the box picker can sit
        // below the top level; `single` then requires exactly one.
        fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        val picker = all(wizard.supportFragmentManager).filterIsInstance<com.miberen.mapapp.BBoxPickerFragment>().single()
        (picker.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        // The text must differ from the whole-world label, so OK replaced the default box; the
        // message shows the actual text on failure.
        assertTrue(box.text.toString(), box.text.toString() != wizard.getString(R.string.bbox_whole_world))
        proceed(wizard)
        assertTrue(wizard.isFinishing)
        // `single` fails unless exactly one layer carries the label.
        val added = layers.getLayerInfos("label=?", arrayOf("Mytiles")).single()
        assertTrue(added.userDefined)
        // back on the map, it shows the new layer with tiles from its server
        flow.mapScreen.pause().resume()
        assertEquals(added.layerId, map.getBaseLayerId()!!.longId)
        val before = flow.tiles.requestedPaths().size
        assertTrue(flow.showTiles(map, flow.tiles.requestCount() + 1))
        // Dropping the paths logged before resume leaves only the map's own requests.
        assertTrue(flow.tiles.requestedPaths().drop(before).any { it.startsWith("/mytiles/") })
    }

    @Test
    fun urlThatAnswersNoTileShowsTheServersErrorAndAddsNothing() {
        val (_, manager) = flow.openLayerManager()
        val wizard = startAction(manager, R.string.add_online_layer, AddTiledOnlineLayerFragmentActivity2::class.java) as FragmentActivity
        flow.idle()
        // Counting every layer before the attempt lets the end check prove nothing was added.
        val count = layers.getLayerInfos(null, null).size
        // a suffix the tile server doesn't serve: it answers 404
        wizard.findViewById<EditText>(R.id.et_base_url).setText("${flow.tiles.baseUrl()}/mytiles/")
        wizard.findViewById<EditText>(R.id.et_url_suffix).setText(".txt")
        proceed(wizard)
        // The error dialog can sit two child levels down, so fragments at those levels are scanned
        // until a DialogFragment appears.
        assertTrue(flow.waitFor { wizard.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.flatMap { listOf(it) + it.childFragmentManager.fragments }.any { it is DialogFragment } })
        val dlg = wizard.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<DialogFragment>().first().dialog as Dialog
        // the failed request's URL is shown (the server answered 404, so no image could be read)
        val msg = dlg.findViewById<TextView>(android.R.id.message).text.toString()
        println("wizard error: $msg")
        assertTrue(msg, msg.contains("/mytiles/") && msg.contains(".txt"))
        // The button returns to "check URL" and the wizard stays open for another try.
        assertEquals(wizard.getString(R.string.check_url), wizard.findViewById<Button>(R.id.btProceed).text)
        assertFalse(wizard.isFinishing)
        assertEquals(count, layers.getLayerInfos(null, null).size)
    }

    @Test
    fun deletingMatchingFilesEndsWithTheNumberOfFilesDeleted() {
        StartFlow.serveTaskService()
        val (_, manager) = flow.openLayerManager()
        // A name ending in "_" in the tile cache is what the delete action matches.
        val stray = File(com.miberen.mapapp.AppHelper.getBaseCacheDir(app), "stray_").apply { writeText("x") }
        // the manager's item "delete matching files": the files ending with "_" in the tile cache
        shadowOf(manager).clickMenuItem(16)
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The notification must report exactly 1, the single stray file made above.
        assertTrue(flow.waitFor(30) { notifications.allNotifications.any {
            it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString() == "Deleted 1 matching files." } })
        assertFalse(stray.exists())
    }

    /** A user's tile overlay as the wizard stores it. */
    private fun addUserLayer(name: String): DbLayerManager.LayerInfo {
        // The layer is named `name` and served from `name` under the tile server's base URL; `!!`
        // fails the test at once if adding returns null.
        val tc = CustomTileCacheInfo()
        tc.initialize(app, CustomTileCacheInfo.InitConfig("osm", "${flow.tiles.baseUrl()}/$name/", null, name, name, ".png",
            null, 0, 18, 256, true, false), MessageLog())
        return layers.addCustomTileLayer(app, tc, true, true, null)!!
    }

    @Test
    fun layerDetailsChangeTheOpacityAndDeleteTheLayerAfterAsking() {
        val layer = addUserLayer("userlayer")
        val (_, manager) = flow.openLayerManager()
        val list = manager.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(flow.waitFor { (list.adapter?.itemCount ?: 0) > 1 })
        // A RecyclerView binds holders only for rows it has laid out, so each row is scrolled to
        // and framed before its name is read; `first` throws if no row reads "userlayer".
        val pos = (0 until list.adapter!!.itemCount).first { i ->
            list.scrollToPosition(i); flow.frame(manager)
            list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.tv_name)?.text == "userlayer"
        }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        val details = flow.follow(manager, ManageLayerDetailsFragmentActivity::class.java)
        assertTrue(flow.waitFor { details.findViewById<TextView>(R.id.tv_layer_name).text == "userlayer" })
        // an overlay's opacity: moved to 40 %, stored at once
        val bar = details.findViewById<SeekBar>(R.id.sb_opacity)
        bar.progress = 40
        // Setting `progress` alone is not taken as the user's move; calling the listener with
        // fromUser = true is.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 40, true)
        assertTrue(flow.waitFor { layers.getLayerInfo(ILayerManager.LayerId(layer.layerId))!!.opacity == 40f })
        // delete: asked first; Cancel keeps it, Delete removes it and closes the details
        val delete = details.findViewById<Button>(R.id.bt_delete_layer)
        delete.performClick()
        // The negative button cancels, so the layer must still exist afterwards.
        confirmDialog(details).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        flow.idle()
        assertTrue(layers.getLayerInfo(ILayerManager.LayerId(layer.layerId)) != null)
        delete.performClick()
        // The positive button deletes; the details screen then finishes and the layer id no longer
        // resolves.
        confirmDialog(details).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(flow.waitFor { details.isFinishing })
        assertNull(layers.getLayerInfo(ILayerManager.LayerId(layer.layerId)))
    }

    /** An MBTiles file with a few tiles (zoom 1 and 2, blue squares) over Mexico. */
    private fun mbTilesFile(): File {
        // Deleting first makes a fresh database, since CREATE TABLE fails on a table left from an
        // earlier run.
        val file = File(app.getExternalFilesDir(null), "mexico.mbtiles").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            for ((k, v) in listOf("name" to "Mexico test", "type" to "baselayer", "format" to "png", "minzoom" to "1",
                "maxzoom" to "2", "bounds" to "-118,14,-86,33", "version" to "1.1")) {
                db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
            }
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            // Each zoom has (1 shl z) tiles per side: 2×2 at zoom 1 plus 4×4 at zoom 2 gives 20
            // rows, all the same blue PNG.
            for (z in 1..2) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) {
                db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf(z, x, y, png))
            }
        }
        return file
    }

    @Test
    fun mbTilesFilePickedInTheActionsShowsItsMetadataAndIsAdded() {
        val file = mbTilesFile()
        val (_, manager) = flow.openLayerManager()
        flow.pickLayerAction(manager, R.string.add_mbtiles_layer)
        // the file chooser: the user picks the file
        val chooser = shadowOf(manager).nextStartedActivityForResult
        // The chooser must be FileBrowseActivity; its result is then fed back as if the user had
        // picked the file.
        assertEquals(FileBrowseActivity::class.java.name, chooser.intent.component!!.className)
        shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val wizard = flow.follow(manager, AddMBTilesLayerFragmentActivity::class.java)
        assertTrue(flow.waitFor { wizard.findViewById<TextView>(R.id.tvMetaName)?.text == "Mexico test" })
        // The zoom range is shown as "min - max" from the metadata.
        assertEquals("1 - 2", wizard.findViewById<TextView>(R.id.tvMetaZoom).text.toString())
        proceed(wizard)
        assertTrue(flow.waitFor { wizard.findViewById<Button>(R.id.btProceed).text == wizard.getString(R.string.addLayerButtonText) })
        proceed(wizard)
        assertTrue(flow.waitFor { wizard.isFinishing })
        val added = layers.getLayerInfos("label=?", arrayOf("Mexico test")).single()
        // The stored class name marks the new layer as an MBTiles layer.
        assertTrue(added.className!!.endsWith("MBTilesTCInfo"))
    }

    @Test
    fun fileThatIsNoMbTilesShowsTheError() {
        val file = File(app.getExternalFilesDir(null), "broken.mbtiles").apply { writeText("not a database") }
        StartFlow.buyPro()
        // The wizard is started directly with the path in "fPath", without the file chooser.
        val wizard = org.robolectric.Robolectric.buildActivity(AddMBTilesLayerFragmentActivity::class.java,
            Intent(app, AddMBTilesLayerFragmentActivity::class.java).putExtra("fPath", file.absolutePath)).setup().get()
        assertTrue(flow.waitFor { wizard.findViewById<View>(R.id.errorContainer)?.visibility == View.VISIBLE })
        val count = layers.getLayerInfos(null, null).size
        proceed(wizard)
        // Proceeding after the error must leave the layer count unchanged.
        assertEquals(count, layers.getLayerInfos(null, null).size)
    }

    @Test
    fun localTileFolderIsScannedTestedAndAdded() {
        // a folder of z/x/y.png tiles
        val folder = File(app.getExternalFilesDir(null), "myfolder").apply { deleteRecursively() }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Writes every tile of zoom 2 and 3: 4×4 plus 8×8 gives 80 files at z/x/y.png.
        for (z in 2..3) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) File(folder, "$z/$x/$y.png").apply { parentFile!!.mkdirs() }.writeBytes(png)
        val (_, manager) = flow.openLayerManager()
        val screen = startAction(manager, R.string.add_local_cache_layer, AddLocalCacheLayerFragmentActivity::class.java)
        // Browse: the folder chooser, the user picks the folder
        screen.findViewById<Button>(R.id.btBrowse).performClick()
        val chooser = shadowOf(screen).nextStartedActivityForResult
        assertEquals(FileBrowseActivity::class.java.name, chooser.intent.component!!.className)
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        // The folder name fills the layer name, and the zoom folders 2 and 3 fill the min and max
        // zoom.
        assertTrue(flow.waitFor { screen.findViewById<EditText>(R.id.etName).text.toString() == "myfolder" })
        assertEquals("2", screen.findViewById<EditText>(R.id.etMinZoom).text.toString())
        assertEquals("3", screen.findViewById<EditText>(R.id.etMaxZoom).text.toString())
        screen.findViewById<Button>(R.id.btTest).performClick()
        flow.idle()
        // Test shows the preview map.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mapViewRoot).visibility)
        shadowOf(screen).clickMenuItem(R.string.simple_save)
        assertTrue(flow.waitFor { screen.isFinishing })
        // Exactly one layer carries the folder's name.
        assertEquals(1, layers.getLayerInfos("label=?", arrayOf("myfolder")).size)
    }

    /** The layers button (top left), the picker's overlay tab: a tap shows an overlay's tiles over the map, a second takes it away. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOverlayTappedInThePickersOverlayTabIsShownOverTheMapAndASecondTapTakesItAway() {
        val map = flow.openMap()
        assertTrue(flow.showTiles(map))
        map.findViewById<View>(R.id.layersButton).performClick()
        flow.idle()
        val picker = map.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        // The overlay tab is found by type, not by exact class.
        val tab = picker.childFragmentManager.fragments.first { it is LayerListFragment2 } as LayerListFragment2
        assertTrue(flow.waitFor { (tab.listView.expandableListAdapter?.groupCount ?: 0) > 1 })
        val adapter = tab.listView.expandableListAdapter
        val rows = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { c -> g to c } }
        val listed = rows.map { (g, c) -> adapter.getChild(g, c) as DbLayerManager.LayerInfo }
        // the built-in overlays of layers.db are listed
        assertEquals(layers.getLayerInfos("overlay=1 AND user_defined=0", null).map { it.label }, listed.filter { it.overlay }.map { it.label })
        // `rows` and `listed` share their order, so the label's index gives its (g, c); a missing
        // label yields -1 and rows[-1] throws.
        val (g, c) = rows[listed.indexOfFirst { it.label == "Roads (INEGI)" }]
        fun tapRoads() = tab.listView.performItemClick(adapter.getChildView(g, c, false, null, tab.listView),
            tab.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
        val before = flow.tiles.requestCount()
        tapRoads()
        val roads = map.getMapView().getTiledOverlay()!!
        assertEquals("Roads (INEGI)", roads.getLabel(map))
        // its tiles come from the tile server (INEGI's WMS GetMap, layer RNC) and are in the map's tile cache to be drawn
        assertTrue(flow.showTiles(map, before + 1))
        assertTrue(flow.tiles.requestedPaths().any { it.contains("REQUEST=GetMap") && it.contains("LAYERS=RNC") })
        // Each new "z/x/y" entry, such as "6/14/28", is split into z = 6, x = 14, y = 28, and the
        // map's tile provider must give a bitmap for that overlay tile.
        assertTrue(flow.tiles.requestedTiles().drop(before).map { it.split("/").map(String::toLong) }.all { (z, x, y) ->
            map.getMapView().getMapTileProvider()!!.createRequest(map, TileDescriptor(roads, x, y, z.toInt()))?.getBitmap() != null })
        flow.screenshot(map, File("target/overlay-roads.png"))
        tapRoads()
        // The second tap clears the map's overlay.
        assertNull(map.getMapView().getTiledOverlay())
    }
}
