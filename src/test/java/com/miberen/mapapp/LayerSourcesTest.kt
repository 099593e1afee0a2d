/*
 * Covers two ways into layer settings: the layer manager's compare-maps screen and the map's layer
 * sources dialog. The compare test opens the manager from the map menu and picks a layer in each
 * of the screen's two lists. It checks which map view slot changed and that tiles of the expected
 * form were requested from the stub server. The dialog test checks that the positive button is
 * labelled Settings and opens the options screen.
 */
package com.miberen.mapapp

import android.content.DialogInterface
import android.widget.ExpandableListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.prefs.V11OptionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The compare-maps screen of the layer manager, and the map's layer sources dialog with its Settings button. */
@RunWith(RobolectricTestRunner::class)
class LayerSourcesTest {

    private val flow = StartFlow()

    @After
    fun stopServer() = flow.stop()

    @Test
    fun compareMapsShowsThePickedLayerOverThePickedBaseLayer() {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_map_layers)
        val manager = flow.follow(map, ManageLayersListFragmentActivity::class.java)
        shadowOf(manager).clickMenuItem(20) // "Compare maps"
        val compare = flow.follow(manager, CompareMapsActivity::class.java)
        // Lists are keyed by their "mode" argument. Picking from mode 1 sets the tiled overlay,
        // and picking from mode 0 sets the base layer.
        val lists = compare.supportFragmentManager.fragments.filterIsInstance<LayerListFragment3>()
            .associate { it.requireArguments().getInt("mode") to it.requireView().findViewById<ExpandableListView>(android.R.id.list) }
        // Adapters are set once the layer lists have loaded.
        assertTrue(flow.waitFor { lists.values.all { it.expandableListAdapter != null } })
        // Flattens every group and child pair and clicks the first child whose LayerInfo class
        // name ends with className, converting its packed position into the list's flat position.
        fun pick(list: ExpandableListView, className: String) {
            val a = list.expandableListAdapter
            val (g, c) = (0 until a.groupCount).flatMap { g -> (0 until a.getChildrenCount(g)).map { c -> g to c } }
                .first { (g, c) -> (a.getChild(g, c) as DbLayerManager.LayerInfo).className!!.endsWith(className) }
            list.performItemClick(a.getChildView(g, c, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
            flow.idle()
        }
        // The base layer before any pick; picking an overlay must leave it unchanged.
        val base = compare.getMapView().getTiledMapLayer()!!.javaClass
        pick(lists.getValue(1), "BAerialTC")
        assertEquals(AtlBingTileCacheInfo.BAerialTC::class.java, compare.getMapView().getTiledOverlay()!!.javaClass)
        assertEquals(base, compare.getMapView().getTiledMapLayer()!!.javaClass)
        // Each wait pass draws a frame so tiles are requested. Bing aerial paths carry a quadkey
        // of digits 0–3.
        assertTrue(flow.waitFor { flow.frame(compare); flow.tiles.requestedPaths().any { Regex("/baerl/[0-3]+\\?.*").matches(it) } })

        pick(lists.getValue(0), "GSatTC")
        assertEquals(AtlGoogleTileCacheInfo.GSatTC::class.java, compare.getMapView().getTiledMapLayer()!!.javaClass)
        // Google satellite paths start with the x= query form.
        assertTrue(flow.waitFor { flow.frame(compare); flow.tiles.requestedPaths().any { it.startsWith("/gst/x=") } })
    }

    @Test
    fun layerSourcesDialogLeadsToTheSettings() {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_layer_sources)
        flow.idle()
        val dialog = (map.supportFragmentManager.findFragmentByTag("layerSources") as DialogFragment).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        val settings = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(map.getString(R.string.settings), settings.text.toString())
        settings.performClick()
        flow.follow(map, V11OptionsActivity::class.java)
    }
}
