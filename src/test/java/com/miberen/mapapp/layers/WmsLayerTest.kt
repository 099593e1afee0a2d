/*
 * Robolectric tests run the WMS layer wizard end to end against the local tile server held by a
 * StartFlow, from the map's menu through the layer manager into each wizard page. openWizard opens
 * the map, keeps its controller in mapScreen and follows each launched screen; proceed clicks the
 * wizard's proceed button and then lets the flow go idle, so the next page is built before it is
 * read. Checks read the wizard's views, the request paths the server logged and the layers stored
 * through DbLayerManager. The server is stopped after each test.
 */
package com.miberen.mapapp.layers

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.wms.WmsCapabilitiesReader
import app.wms.WmsUtil
import com.miberen.mapapp.ManageLayersListFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A WMS layer as the user adds it: map menu, Map layers, Actions, Add a WMS layer; the WMS is the local tile server. */
@RunWith(RobolectricTestRunner::class)
class WmsLayerTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own flow and server.
     */
    private val flow = StartFlow()
    private val app get() = RuntimeEnvironment.getApplication()
    private val layers get() = DbLayerManager.getInstance(app)
    /**
     * Set only in openWizard; reading it in a test that never opened the wizard throws.
     */
    private lateinit var mapScreen: ActivityController<out Activity>

    @After
    fun stopServer() = flow.stop()

    /** Adding a WMS layer is a pro feature (flag 0x8): Play reports the pro purchase. */
    private fun openWizard(pro: Boolean = true): Pair<TileMapActivity, AddWMSLayerFragmentActivity2> {
        if (pro) StartFlow.buyPro()
        val map = flow.openMap()
        // The !! fails the test at once if openMap left no controller to pause and resume later.
        mapScreen = flow.reached!!
        shadowOf(map).clickMenuItem(R.string.menu_map_layers)
        // follow is given the screen that launched and the class it expects, and returns that
        // activity.
        val manager = flow.follow(map, ManageLayersListFragmentActivity::class.java)
        flow.pickLayerAction(manager, R.string.add_wms_layer)
        return map to flow.follow(manager, AddWMSLayerFragmentActivity2::class.java)
    }

    private fun proceed(wizard: Activity) {
        wizard.findViewById<Button>(R.id.btProceed).performClick()
        flow.idle()
    }

    /**
     * Gives null when the view or its text is missing, so waitFor conditions can compare without
     * throwing.
     */
    private fun text(wizard: Activity, id: Int) = wizard.findViewById<TextView>(id)?.text?.toString()

    /**
     * Walks depth first into child fragment managers, since a dialog may sit below the activity's
     * own manager; a fragment A with child B yields A then B.
     */
    private fun allFragments(wizard: FragmentActivity): List<Fragment> {
        fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
        return wizard.supportFragmentManager.fragments.flatMap { walk(it) }
    }

    @Test
    fun wmsLayerFromTheServersCapabilitiesIsSavedAndShownOnTheMap() {
        val (map, wizard) = openWizard()
        flow.idle()
        wizard.findViewById<EditText>(R.id.etCaps).setText("${flow.tiles.baseUrl()}/wms")
        // page 1: the capabilities are loaded, page 2 shows the service
        proceed(wizard)
        // The service page is awaited through waitFor rather than read right after proceed.
        assertTrue(flow.waitFor { text(wizard, R.id.titleView) == "Local tile grid WMS" })
        assertEquals("OGC:WMS", text(wizard, R.id.nameView))
        // The capabilities match is case sensitive on "Request=GetCapabilities", while the GetMap
        // check below uses "REQUEST".
        assertTrue(flow.tiles.requestedPaths().any { it.startsWith("/wms?") && it.contains("Request=GetCapabilities") })
        // page 3: the server's layers, the first one picked and previewed from GetMap
        proceed(wizard)
        // itemCount counts as 0 while no adapter is set; 2 is the number of layers the server's
        // capabilities list.
        assertTrue(flow.waitFor { (wizard.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) == 2 })
        assertEquals("grid", text(wizard, R.id.tv_selected_layer))
        // the layer's info button: the layer info dialog with the layer's abstract from the capabilities
        val list = wizard.findViewById<RecyclerView>(R.id.recycler_view)
        // A fixed measure and layout pass makes the list bind its rows, otherwise
        // findViewHolderForAdapterPosition has nothing to return.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.info_button).performClick()
        assertTrue(flow.waitFor {
            allFragments(wizard).any { it is app.wms.LayerInfoDialog && it.view?.findViewById<TextView>(R.id.tv_layer_abstract)?.text?.toString() == "The tile grid with each tile's z/x/y" }
        })
        // page 4: name it and save
        proceed(wizard)
        assertTrue(flow.waitFor { text(wizard, R.id.edit_maplayer_title) == "grid" })
        wizard.findViewById<EditText>(R.id.edit_maplayer_title).setText("Local WMS")
        // a zoom field given text that is no number takes its last value back
        val zoomMin = wizard.findViewById<android.view.View>(R.id.edit_maplayer_zoom_min).findViewById<EditText>(R.id.number_input_field)
        val was = zoomMin.text.toString()
        zoomMin.setText("")
        assertEquals(was, zoomMin.text.toString())
        // typed digit by digit, a zoom field keeps the digits in their order
        val zoomMax = wizard.findViewById<android.view.View>(R.id.edit_maplayer_zoom_max).findViewById<EditText>(R.id.number_input_field)
        // Whole text becomes "1", then "2" goes in at the cursor; "12" shows the cursor ended
        // after the first digit.
        zoomMax.text!!.replace(0, zoomMax.length(), "1")
        zoomMax.text!!.insert(zoomMax.selectionStart, "2")
        assertEquals("12", zoomMax.text.toString())
        proceed(wizard)
        assertTrue(wizard.isFinishing)
        // single() fails if no layer or more than one layer carries the label.
        val added = layers.getLayerInfos("label=?", arrayOf("Local WMS")).single()
        assertTrue(added.userDefined)
        assertTrue(added.extra!!.contains("\"layerNames\":\"grid\""))
        assertEquals(12, added.maxZoom)
        // back on the map: the map shows the WMS layer, its tiles asked for by GetMap
        mapScreen.pause().resume()
        assertEquals(added.layerId, map.getBaseLayerId()!!.longId)
        // Only paths logged after this point are searched, so the capabilities and preview
        // requests don't count.
        val before = flow.tiles.requestedPaths().size
        assertTrue(flow.showTiles(map, flow.tiles.requestCount() + 1))
        assertTrue(flow.tiles.requestedPaths().drop(before).any { it.startsWith("/wms?") && it.contains("REQUEST=GetMap") && it.contains("LAYERS=grid") })
    }

    @Test
    fun serviceTitleOfTheServersCapabilitiesIsTheTitleNotTheGetMapUrl() {
        // Reads the capabilities without the wizard; the !! fails the test if nothing comes back.
        val caps = WmsCapabilitiesReader().fetchCapabilities("${flow.tiles.baseUrl()}/wms")!!
        assertEquals("Local tile grid WMS", WmsUtil.getServiceTitle(caps))
    }

    @Test
    fun urlThatAnswersNoCapabilitiesShowsTheErrorAndStays() {
        val (_, wizard) = openWizard()
        flow.idle()
        // Counted first, so the final check proves the failed URL saved no layer.
        val count = layers.getLayerInfos(null, null).size
        wizard.findViewById<EditText>(R.id.etCaps).setText("${flow.tiles.baseUrl()}/nowms")
        proceed(wizard)
        assertTrue(flow.waitFor { text(wizard, R.id.tvError)!!.startsWith(wizard.getString(R.string.error)) })
        // The button still carries the capabilities title, so the wizard stayed on its first page.
        assertEquals(wizard.getString(R.string.capsTitle), text(wizard, R.id.btProceed))
        assertFalse(wizard.isFinishing)
        assertEquals(count, layers.getLayerInfos(null, null).size)
    }

    @Test
    fun freeVersionSeesNoWmsWizard() {
        val (_, wizard) = openWizard(pro = false)
        // Without buyPro the wizard finishes as soon as it opens.
        assertTrue(wizard.isFinishing)
    }
}
