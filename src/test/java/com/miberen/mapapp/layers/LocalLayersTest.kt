package com.miberen.mapapp.layers

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.EditText
import android.widget.TextView
import com.miberen.mapapp.AddLocalCacheLayerFragmentActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LayerListFragment
import com.miberen.mapapp.MapLayerToggleTabsDialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Layers on the device's own files, added by their wizards from the map screen (Map layers, Actions): an MBTiles file
 * and a folder of z/x/y tiles, each with three tiles at zoom 6 around Mexico City (tiles 13..15 / 28), shown on the map.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalLayersTest {

    private val flow = StartFlow()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = flow.stop()

    private fun png(colour: Int, size: Int = 256) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()


    /** The map at zoom 6 over Mexico City: the centre shows the layer's tile, the map's top edge lies outside them. */
    private fun assertShowsTiles(map: TileMapActivity, colour: Int, shot: String) {
        val mv = map.getMapView()
        mv.setZoomLevel(6)
        mv.setMapCenter(AGeoPoint(19.43, -99.13))
        val bmp = Bitmap.createBitmap(mv.width, mv.height, Bitmap.Config.ARGB_8888)
        val shown = flow.waitFor(30) {
            flow.frame(map)
            mv.draw(Canvas(bmp))
            bmp.getPixel(mv.width / 2, mv.height / 2) == colour && mv.getPendingRequestsCount() == 0
        }
        flow.screenshot(map, File("target/$shot"))
        assertTrue("centre ${Integer.toHexString(bmp.getPixel(mv.width / 2, mv.height / 2))}", shown)
        assertTrue(bmp.getPixel(mv.width / 2, 2) != colour)
    }

    /** An MBTiles file [fileName]: the metadata [meta], the tile [data] in the columns [xs] of [row] at [zoom]. */
    private fun mbTiles(fileName: String, meta: List<Pair<String, String>>, zoom: Int, row: Int, xs: IntRange, data: ByteArray) =
        File(app.getExternalFilesDir(null), fileName).apply {
            delete()
            SQLiteDatabase.openOrCreateDatabase(this, null).use { db ->
                db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
                db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
                for ((k, v) in meta) db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
                for (x in xs) db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf(zoom, x, row, data))
            }
        }

    /** The layer manager's "add MBTiles layer": the picker returns [file], its wizard shows it ([shown]) and adds it; the map, paused and resumed. */
    private fun addByWizard(file: File, shown: (AddMBTilesLayerFragmentActivity) -> Boolean): TileMapActivity {
        val (map, manager) = flow.openLayerManager()
        flow.pickLayerAction(manager, R.string.add_mbtiles_layer)
        val chooser = shadowOf(manager).nextStartedActivityForResult
        shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val wizard = flow.follow(manager, AddMBTilesLayerFragmentActivity::class.java)
        assertTrue(flow.waitFor { shown(wizard) })
        val proceed = wizard.findViewById<Button>(R.id.btProceed)
        proceed.performClick()
        assertTrue(flow.waitFor { proceed.text == wizard.getString(R.string.addLayerButtonText) })
        proceed.performClick()
        assertTrue(flow.waitFor { wizard.isFinishing })
        flow.mapScreen.pause().resume()
        return map
    }

    @Test
    fun mbTilesLayerAddedByItsWizardShowsItsTiles() {
        // MBTiles rows count from the bottom: row 35 is tile row 28 at zoom 6
        val file = mbTiles("own.mbtiles", listOf("name" to "Own tiles", "format" to "png", "minzoom" to "6", "maxzoom" to "6",
            "bounds" to "-107,16,-90,22"), 6, 35, 13..15, png(Color.RED))
        val map = addByWizard(file) { it.findViewById<TextView>(R.id.tvMetaName)?.text == "Own tiles" }
        // back on the map, it shows the added layer
        assertShowsTiles(map, Color.RED, "mbtiles-layer.png")
    }

    @Test
    fun mbTilesLayerWith512PixelTilesKeepsThatTileSizeOnTheMap() {
        val file = mbTiles("big.mbtiles", listOf("name" to "Big tiles", "format" to "png", "minzoom" to "5", "maxzoom" to "5",
            "tilesize" to "512"), 5, 17, 6..8, png(Color.BLUE, 512))
        val map = addByWizard(file) { it.findViewById<TextView>(R.id.tvTileSize)?.text == "512 x 512" }
        // back on the map, the layer read back from the layers database keeps its 512-pixel tiles
        assertTrue(flow.waitFor { map.getMapView().getTiledMapLayer()?.getLabel(map) == "Big tiles" })
        assertEquals(512, map.getMapView().getTiledMapLayer()!!.tileSizeOverride)
    }

    @Test
    fun tileFolderAddedByItsWizardShowsItsTiles() {
        val folder = File(app.getExternalFilesDir(null), "owntiles").apply { deleteRecursively() }
        for (x in 13..15) File(folder, "6/$x/28.png").apply { parentFile!!.mkdirs() }.writeBytes(png(Color.GREEN))
        val (map, manager) = flow.openLayerManager()
        flow.pickLayerAction(manager, R.string.add_local_cache_layer)
        val screen = flow.follow(manager, AddLocalCacheLayerFragmentActivity::class.java)
        screen.findViewById<Button>(R.id.btBrowse).performClick()
        val chooser = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        assertTrue(flow.waitFor { screen.findViewById<EditText>(R.id.etName).text.toString() == "owntiles" })
        screen.findViewById<Button>(R.id.btTest).performClick()
        flow.idle()
        shadowOf(screen).clickMenuItem(R.string.simple_save)
        assertTrue(flow.waitFor { screen.isFinishing })
        // back on the map the user picks it in the layer picker (layers button, layer tab)
        flow.mapScreen.pause().resume()
        map.findViewById<View>(R.id.layersButton).performClick()
        flow.idle()
        val picker = map.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        val tab = picker.childFragmentManager.fragments.first { it.javaClass == LayerListFragment::class.java } as LayerListFragment
        val list = tab.listView
        assertTrue(flow.waitFor { (list.expandableListAdapter?.groupCount ?: 0) > 0 })
        val (g, c) = (0 until list.expandableListAdapter.groupCount).flatMap { g -> (0 until list.expandableListAdapter.getChildrenCount(g)).map { g to it } }
            .first { (g, c) -> (list.expandableListAdapter.getChild(g, c) as DbLayerManager.LayerInfo).label == "owntiles" }
        list.performItemClick(list.expandableListAdapter.getChildView(g, c, false, null, list),
            list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
        assertShowsTiles(map, Color.GREEN, "tile-folder-layer.png")
        // the tiles are read where they are: no mirror of the folder under the tile cache
        assertFalse(File(AppHelper.getBaseCacheDir(app), folder.path).exists())
    }
}
