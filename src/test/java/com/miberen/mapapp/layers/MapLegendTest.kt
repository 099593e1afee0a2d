/*
 * Robolectric tests for the map legend in the right-hand drawer and the status panels over the
 * map, driven through StartFlow and its tile server stub. mapWithWmsLayer reports a purchase and
 * walks the WMS wizard to add the stub's grid layer. It then pauses and resumes the map screen.
 * openLegend opens the drawer from the menu and steps the main looper until the end drawer reports
 * open. The tests read the legend's list, texts on screen and started intents, or the
 * MapStatusFragment and tile status panel, and stopServer runs flow.stop after each test.
 */
package com.miberen.mapapp.layers

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.DefaultTileSource
import com.miberen.mapapp.KeyDecoder
import com.miberen.mapapp.ManageLayersListFragmentActivity
import com.miberen.mapapp.MapLegendFragment
import com.miberen.mapapp.MapStatusFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.model.AGeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The map legend (right drawer, map menu "Map legend") and the map status panel over the map. */
@RunWith(RobolectricTestRunner::class)
class MapLegendTest {

    private val flow = StartFlow()

    @After
    fun stopServer() = flow.stop()

    /** Adds the stub's WMS layer "grid" through the WMS wizard (a pro feature: Play reports the purchase). */
    private fun mapWithWmsLayer(): TileMapActivity {
        // The product id is got from KeyDecoder and reported to DefaultTileSource as a purchase
        // whose JSON carries purchaseState 0, before the map is opened.
        val sku = KeyDecoder.xorDecrypt("AxAUMRRdFw==", "null")
        DefaultTileSource.getOrCreate(RuntimeEnvironment.getApplication())
            .onPurchasesUpdated(setOf(Purchase("{\"productId\":\"$sku\",\"purchaseState\":0}", "")))
        val map = flow.openMap()
        // This is kept to pause and resume the map screen once the wizard has closed.
        val mapScreen = flow.reached!!
        shadowOf(map).clickMenuItem(R.string.menu_map_layers)
        val manager = flow.follow(map, ManageLayersListFragmentActivity::class.java)
        flow.pickLayerAction(manager, R.string.add_wms_layer)
        val wizard = flow.follow(manager, AddWMSLayerFragmentActivity2::class.java)
        flow.idle()
        fun proceed() = wizard.findViewById<Button>(R.id.btProceed).performClick().also { flow.idle() }
        // The first press fetches this capabilities URL from the stub, and the title shown must be
        // the service's title.
        wizard.findViewById<EditText>(R.id.etCaps).setText("${flow.tiles.baseUrl()}/wms")
        proceed()
        assertTrue(flow.waitFor { wizard.findViewById<TextView>(R.id.titleView)?.text?.toString() == "Local tile grid WMS" })
        proceed()
        // The second page lists the layers from the capabilities, polled until it holds 2 items.
        assertTrue(flow.waitFor { (wizard.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) == 2 })
        proceed()
        // The third page's title field must read grid; the fourth press saves and finishes the
        // wizard.
        assertTrue(flow.waitFor { wizard.findViewById<EditText>(R.id.edit_maplayer_title)?.text?.toString() == "grid" })
        proceed()
        assertTrue(wizard.isFinishing)
        mapScreen.pause().resume()
        flow.idle()
        return map
    }

    /** Lets the drawer's slide run: time passes and frames are drawn. */
    private fun openLegend(map: TileMapActivity) {
        shadowOf(map).clickMenuItem(R.string.menu_map_legend)
        assertTrue(flow.waitFor {
            // Each poll moves the looper clock 100 ms and draws a frame, so the slide animation
            // advances until isDrawerOpen reports the end drawer open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            flow.frame(map)
            map.getDrawerLayout().isDrawerOpen(GravityCompat.END)
        })
    }

    @Test
    fun legendOfWmsLayerShowsTheLayersInfoAndLegendGraphic() {
        val map = mapWithWmsLayer()
        // the first start's tutorial lies over the map; gone for the screenshot
        map.supportFragmentManager.findFragmentByTag("tutorial")?.let { map.supportFragmentManager.beginTransaction().remove(it).commitNow() }
        openLegend(map)
        val legend = map.poiLegend!!
        val list = legend.requireView().findViewById<ExpandableListView>(R.id.lv_small)
        // the group of the map's layer, its entry the WMS legend with title and abstract from the capabilities
        assertTrue(flow.waitFor { flow.frame(map); list.expandableListAdapter?.groupCount == 1 })
        assertEquals("grid", list.expandableListAdapter.getGroup(0).let { (it as MapLegendFragment.LegendGroup).title })
        assertTrue(list.isGroupExpanded(0))
        assertTrue(flow.waitFor {
            flow.frame(map)
            flow.textsOnScreen(map).containsAll(listOf("Tile grid", "The tile grid with each tile's z/x/y"))
        })
        // The title and abstract shown came from a GetCapabilities request to the stub's /wms
        // path.
        assertTrue(flow.tiles.requestedPaths().any { it.startsWith("/wms?") && it.contains("Request=GetCapabilities") })
        // the coordinates of the map centre at the bottom
        assertTrue(legend.requireView().findViewById<TextView>(R.id.tv_small_coords).text.isNotBlank())
        // the legend graphic button opens the server's GetLegendGraphic image of the layer
        val button = legend.requireView().findViewById<Button>(R.id.btLegendGraphic)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val shown = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shown.action)
        assertEquals("image/png", shown.type)
        // The check requires LAYER=grid to be the URL's last parameter.
        assertTrue(shown.data.toString().contains("REQUEST=GetLegendGraphic") && shown.data.toString().endsWith("LAYER=grid"))
        // offline, the legend shows the layer's info kept from the last time, without the legend graphic
        map.getDrawerLayout().closeDrawer(GravityCompat.END, false)
        val cm = map.getSystemService(android.net.ConnectivityManager::class.java)
        // Empty capabilities on the active network leave the app with no usable connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
        // The GetCapabilities count must stay the same, so the offline legend comes from stored
        // info with no new request.
        val asked = flow.tiles.requestedPaths().count { it.contains("Request=GetCapabilities") }
        openLegend(map)
        assertTrue(flow.waitFor { flow.frame(map); flow.textsOnScreen(map).contains("The tile grid with each tile's z/x/y") })
        assertEquals(View.GONE, legend.requireView().findViewById<Button>(R.id.btLegendGraphic).visibility)
        assertEquals(asked, flow.tiles.requestedPaths().count { it.contains("Request=GetCapabilities") })
    }

    @Test
    fun legendOfLayerWithoutLegendShowsItsZoomLevels() {
        val map = flow.openMap()
        openLegend(map)
        // The !! fails if the map has no tiled layer, and its zoom range is what the entry must
        // show.
        val layer = map.getMapView().getTiledMapLayer()!!
        assertTrue(flow.waitFor {
            flow.frame(map)
            // For a layer with min 5 and max 18 the expected text is the zoom_levels string
            // followed by ": 5 - 18".
            flow.textsOnScreen(map).any { it.contains(map.getString(R.string.zoom_levels) + ": ${layer.minZoomLevel} - ${layer.maxZoomLevel}") }
        })
        // the entry names the layer's source; a tap opens the source's page
        val list = map.poiLegend!!.requireView().findViewById<ExpandableListView>(R.id.lv_small)
        // Clicks the list's second child view at flat position 1.
        list.performItemClick(list.getChildAt(1), 1, 0)
        val shown = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shown.action)
        assertTrue(shown.data.toString().contains("inegi.org.mx"))
    }

    @Test
    fun statusPanelTellsWhenTheMapIsOutsideTheOverlaysArea() {
        val map = flow.openMap()
        // The status fragment lives in map_status_container, and its view starts hidden.
        val status = map.supportFragmentManager.findFragmentById(R.id.map_status_container) as MapStatusFragment
        val panel = status.requireView()
        assertEquals(View.GONE, panel.visibility)
        // the flavour's layer (Mexico only) picked as the overlay, then the map moved to Europe
        val li = DbLayerManager.getInstance(map).getLayerInfo(map.getBaseLayerId()!!)!!.apply { overlay = true }
        assertTrue(map.addOverlayLayer(li, 0))
        val overlay = map.getMapView().getTiledOverlay()!!
        // After two seconds of looper time the panel must still be hidden while the centre lies in
        // the layer's area.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, panel.visibility)
        map.getMapView().setMapCenter(AGeoPoint(48.1, 11.6))
        // Each poll advances the looper 500 ms until the panel turns visible.
        assertTrue(flow.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            panel.visibility == View.VISIBLE
        })
        // The panel names the overlay, shows the no-data message and hides the zoom level line.
        assertEquals(overlay.getLabel(map), panel.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(map.getString(R.string.noDataMessage), panel.findViewById<TextView>(R.id.tv_note).text.toString())
        assertEquals(View.GONE, panel.findViewById<View>(R.id.tv_zoomlevels).visibility)
    }

    @Test
    fun tileStatusPanelShowsTheTileLoaderAndCloses() {
        val map = flow.openMap()
        assertTrue(flow.showTiles(map))
        shadowOf(map).clickMenuItem(R.string.menu_tile_status)
        flow.idle()
        // The panel is the fragment tagged tileStatus; !! fails if the menu did not add it.
        val panel = map.supportFragmentManager.findFragmentByTag("tileStatus")!!.requireView()
        // Half a second of looper time passes before the panel's texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        fun text(id: Int) = panel.findViewById<TextView>(id).text.toString()
        // The provider's toString is shown as it is.
        assertEquals(map.getMapView().getMapTileProvider().toString(), text(R.id.tvMapTileProvider))
        // the map loads tiles online: its tile provider is not idle
        assertEquals(map.getString(R.string.no), text(R.id.tvMapTileProviderOffline))
        // No active threads, and the empty view visible.
        assertEquals("0", text(R.id.tvActiveThreadsCount))
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.tvEmpty).visibility)
        panel.findViewById<Button>(R.id.btClose).performClick()
        flow.idle()
        // Close removes the fragment, so the tag finds nothing.
        assertEquals(null, map.supportFragmentManager.findFragmentByTag("tileStatus"))
    }
}
