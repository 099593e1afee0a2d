package com.miberen.mapapp.layers

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.download.ADownloadService
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.miberen.mapapp.stubs.TileServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * A Mapsforge map downloaded from the page the app's web API names (a tiny valid map the tile server stub serves) is
 * read, added as a layer and shown on the map; a file that is no Mapsforge map is refused.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapsforgeMapTest {

    /**
     * Shared with the tests: brings the app up and down, serves tiles and map files, and waits for
     * screens.
     */
    private val flow = StartFlow()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = flow.stop()

    /** Map menu, Map layers, Actions, Add Mapsforge map, the page's link, Download: the screen the app opens for the file. */
    private fun downloadMap(): Pair<TileMapActivity, AddLocalRenderedMapActivity> {
        // Returns the map screen as well, because the test later reads its base layer and map
        // view.
        val (map, manager) = flow.openLayerManager()
        flow.pickLayerAction(manager, R.string.add_mapsforge_map)
        val browse = flow.follow(manager, BrowseMapsforgeMapsFragmentActivity::class.java)
        assertTrue(flow.waitFor { browse.findViewById<WebView>(R.id.web_view) != null })
        val web = browse.findViewById<WebView>(R.id.web_view)
        // A true return means the app takes the .map link itself instead of letting the WebView
        // load it, which opens the download question.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "${flow.tiles.baseUrl()}/mf_idx/mexico.map"))
        // This is looked up again on each call because the dialog fragment only appears after the
        // link is handled.
        val ask = { (browse.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dialog as android.app.AlertDialog? }
        assertTrue(flow.waitFor { ask() != null })
        // the download service, bound as the system binds it, gets the start intent the app sends
        val service = Robolectric.buildService(ADownloadService::class.java).create()
        // This is registered before Download is pressed so that the app's bind reaches this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ADownloadService::class.java), service.get().onBind(Intent(app, ADownloadService::class.java))
        )
        ask()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        // Started-service intents are drained until one carries "request". If none is queued,
        // first() throws.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("request") }).startCommand(0, 1)
        var next: Intent? = null
        // The intent is kept once found (next ?: …) because nextStartedActivity removes each
        // intent it returns.
        assertTrue(flow.waitFor(30) { next = next ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.hasExtra("fpath") }; next != null })
        // The add screen is built from the captured intent, since no activity is launched by
        // itself here.
        return map to Robolectric.buildActivity(AddLocalRenderedMapActivity::class.java, next).setup().get()
    }

    private fun info(add: AddLocalRenderedMapActivity) = add.findViewById<TextView>(R.id.tvMapInfo).text.toString()

    @Test
    fun downloadedMapIsAddedAsLayerAndShownOnTheMap() {
        val (map, add) = downloadMap()
        val file = File(BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app), "mexico.map")
        assertTrue(flow.waitFor { info(add).startsWith("Area") })
        // the area as the Mapsforge library reads it from the file's header
        val (south, west, north, east) = TileServerStub.MAP_FILE_BOUNDS.toList()
        assertEquals("$north;$east;$south;$west", add.bbox.toSerializedString())
        assertEquals("Mercator", add.sourceSrs)
        val name = add.findViewById<EditText>(R.id.etName)
        assertEquals("mexico", name.text.toString())

        // no name: refused
        name.setText("")
        shadowOf(add).clickMenuItem(R.string.simple_save)
        assertNotNull(name.error)
        assertFalse(add.isFinishing)

        name.setText("Mexico City")
        shadowOf(add).clickMenuItem(R.string.simple_save)
        assertTrue(flow.waitFor { add.isFinishing })
        // single() fails on no layer as well as on two layers with this label.
        val added = DbLayerManager.getInstance(app).getLayerInfos("label=?", arrayOf("Mexico City")).single()
        assertEquals(file.absolutePath, added.vctrmapSrcPath)

        // back on the map: the new layer on its map file
        flow.mapScreen.pause().resume()
        assertEquals(added.layerId, map.getBaseLayerId()!!.longId)
        val layer = map.getMapView().tiledMapLayer as MapsforgeTileCacheInfo
        assertEquals(file, layer.localMapFile)

        // its tiles are rendered on the device from the map file (Mapsforge, default theme), not downloaded:
        // the map's area in the land colour, beyond it the outside colour
        val downloads = flow.tiles.requestCount()
        val mv = map.getMapView()
        mv.setZoomLevel(12)
        // The centre is put on the area's west edge. Twenty pixels right of it is inside the area,
        // twenty pixels left is outside.
        mv.setMapCenter(AGeoPoint((south + north) / 2, west))
        val shot = Bitmap.createBitmap(mv.width, mv.height, Bitmap.Config.ARGB_8888)
        // Compares blue, green and red (shifts 0, 8, 16) within 8 each and ignores alpha. For
        // example, 0xF8F8F8 accepts 0xF0 to 0xFF per channel.
        fun near(px: Int, colour: Int) = (0..16 step 8).all { Math.abs((px shr it and 255) - (colour shr it and 255)) <= 8 }
        assertTrue("pixels ${Integer.toHexString(shot.getPixel(mv.width / 2 + 20, mv.height / 2))}", flow.waitFor(30) {
            flow.frame(map)
            mv.draw(Canvas(shot))
            near(shot.getPixel(mv.width / 2 + 20, mv.height / 2), 0xF8F8F8) &&
                near(shot.getPixel(mv.width / 2 - 20, mv.height / 2), 0xDDDDDD) && mv.getPendingRequestsCount() == 0
        })
        // An unchanged count shows the tiles were rendered locally.
        assertEquals(downloads, flow.tiles.requestCount())
        flow.screenshot(map, File("target/mapsforge-map.png"))
    }

    @Test
    fun pickedMapFileIsCopiedAndHandedToTheAddScreen() {
        // the import chooser sends a picked .map file to the map assistant
        val picked = File(app.filesDir, "picked.map").apply { writeBytes(TileServerStub.mapFile("picked")) }
        val assistant = Robolectric.buildActivity(
            AddMapAssistantActivity::class.java, Intent(app, AddMapAssistantActivity::class.java).setData(Uri.fromFile(picked))
        ).setup().get()
        var next: Intent? = null
        assertTrue(flow.waitFor(10) { next = shadowOf(assistant).nextStartedActivity; next != null })
        val copy = File(BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app), "picked.map")
        assertEquals(AddLocalRenderedMapActivity::class.java.name, next!!.component!!.className)
        assertEquals(copy.absolutePath, next!!.getStringExtra("fpath"))
        // The copy must be byte for byte the picked file.
        assertTrue(copy.readBytes().contentEquals(picked.readBytes()))
        assertTrue(assistant.isFinishing)
    }

    @Test
    fun fileThatIsNoMapsforgeMapIsRefused() {
        // Plain text with a .map name, so only reading the content can refuse it.
        val broken = File(app.filesDir, "broken.map").apply { writeText("no map") }
        val add = Robolectric.buildActivity(
            AddLocalRenderedMapActivity::class.java,
            Intent(app, AddLocalRenderedMapActivity::class.java).putExtra("fpath", broken.absolutePath)
        ).setup().get()
        assertTrue(flow.waitFor { info(add).startsWith("The map file can't be read") })
        // Save stays off: nothing is stored
        shadowOf(add).clickMenuItem(R.string.simple_save)
        // Gives any save work time to run before checking that nothing happened.
        flow.idle()
        assertFalse(add.isFinishing)
        assertTrue(DbLayerManager.getInstance(app).getLayerInfos("label=?", arrayOf("broken")).isEmpty())
    }
}
