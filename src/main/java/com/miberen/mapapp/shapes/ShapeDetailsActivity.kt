/*
 * Shows a stored shape on a map preview above a two-page pager, with ItemDetailFragment at
 * position 0 and DetailInfoFragment at 1. onCreate loads the shape named by the "shapeId" extra
 * from ShapeStore into the ItemDetailViewModel. onLayoutReady then fits the map to those features.
 * Map taps reach handleFeatureSelected, which sets extraData and switches page. The options menu
 * opens EditGDObjectStylePropertiesWithMapActivity for the selected object or the first one.
 */
package com.miberen.mapapp.shapes

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import R.DetailInfoFragment
import R.ItemDetailFragment
import R.ItemDetailViewModel
import app.util.GeoUtils
import R.OverlayManager
import app.geo.features.Overlay
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.layers.DrawnFeatureInfo
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Shows extra-info about the given shape
 *
 * @see DetailInfoFragment
 */
class ShapeDetailsActivity : ToolbarActivity(), TileMapPreviewFragment.LayoutReadyListener {

    private val viewModel: ItemDetailViewModel by viewModels()

    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    private lateinit var viewPager: ViewPager2

    private lateinit var shapeMan: ShapeStore

    /**
     * Registered as the map's info callback. An id not found in itemData changes nothing. Null
     * clears extraData and returns to page 0.
     */
    private inline fun handleFeatureSelected(info: DrawnFeatureInfo?) {
        if (info != null) {
            viewModel.itemData.value?.findById(info.id)?.also {
                viewModel.extraData.value = it
                mapPreviewFrag.getMapView().moveMap(it.center.latitude, it.center.longitude, 0f, 0f, true)
                // Position 1 is the DetailInfoFragment page (see PageAdapter).
                viewPager.currentItem = 1
            }
        } else {
            viewModel.extraData.value = null
            viewPager.currentItem = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate, and insets are applied only after it
        // returns.
        val edgeToEdgeEnabled = EdgeToEdgeHelper.isEdgeToEdge()
        if (edgeToEdgeEnabled) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        if (edgeToEdgeEnabled) {
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        setContentView(ResourceIdTable.activity_shape_details)

        viewPager = findViewById(ResourceIds.viewpager)
        // Swiping is disabled, so pages change only through handleFeatureSelected.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = PageAdapter(this)

        shapeMan = ShapeStore.getInstance(this)

        val extras = intent.extras
        // Without a shapeId extra the view model is left untouched, and onLayoutReady may then
        // find no itemData.
        if (extras != null && extras.containsKey("shapeId")) {
            val shapeId = extras.getLong("shapeId")
            viewModel.also { vm ->
                vm.setSelectedItem(shapeMan.findItems(longArrayOf(shapeId)).first())
                vm.itemData.value = shapeMan.loadFeatures(this, shapeId)
            }
        }
        intent.extras

        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this
        supportFragmentManager.beginTransaction().add(ResourceIds.fragH0, mapPreviewFrag).commit()
        // Passing a function reference lets taps on the preview drive extraData and the pager.
        mapPreviewFrag.setInfoCallback(::handleFeatureSelected)
    }

    override fun onLayoutReady() {
        // Here, unlike the style editor, applyInitConfig and showFeatures run only when itemData
        // is loaded. The map is centred on the middle of the collection's bounds and zoomed to fit
        // them.
        mapPreviewFrag.createInitConfig(this)?.also { mic ->
            mic.blockTouch = true
            mic.showZoomControls = true
            mic.toggleButtonVisible = false
            mic.showZoomAnimation = true
            viewModel.itemData.value?.also { fc ->
                val bb = fc.bounds
                val c = bb.getCenter()
                mic.centerLat = c.latitude
                mic.centerLon = c.longitude
                mic.zoom = GeoUtils.zoomLevelFor(bb, mapPreviewFrag.mapWidth, mapPreviewFrag.mapHeight, 1f, mic.mapLayer.maxZoomLevel, mic.mapLayer.tileSizeOverride)
                mapPreviewFrag.applyInitConfig(this, mic)
                mapPreviewFrag.showFeatures(fc, false)
            }
        }
    }

    // nothing in the code starts the style editor: the details screen's menu does
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This is the only item added, and onOptionsItemSelected handles nothing else itself.
        menu.add(Menu.NONE, R.id.menu_edit_style, Menu.NONE, R.string.edit_style)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A missing shapeId extra is passed to show as -1.
        if (item.itemId != R.id.menu_edit_style) return super.onOptionsItemSelected(item)
        // the editor works on the shape held by the OverlayManager; the selected object, else the first one
        val fc = OverlayManager.getInstance(this).show(this, intent.getLongExtra("shapeId", -1L)) ?: return true
        // extraData counts only when it is an Overlay, and its id is looked up again in fc.
        // Otherwise the pick is the first of nodes, paths, polygons, multiPolygons and
        // otherObjects, in that order. If show returns null or fc has no objects, the click is
        // consumed and no editor opens.
        val gdo = (viewModel.extraData.value as? Overlay)?.let { fc.findById(it.id) }
            ?: (fc.nodes + fc.paths + fc.polygons + fc.multiPolygons + fc.otherObjects).firstOrNull() ?: return true
        // The editor looks this id up in its own styleState and leaves styleData unset if the id
        // is not found.
        startActivity(Intent(this, EditGDObjectStylePropertiesWithMapActivity::class.java).putExtra("gdId", gdo.id))
        return true
    }

    private class PageAdapter(act: FragmentActivity) : FragmentStateAdapter(act) {

        /**
         * Position 1 gives DetailInfoFragment, and every other position gives ItemDetailFragment.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                1 -> {
                    DetailInfoFragment()
                }

                else -> {
                    ItemDetailFragment()
                }
            }
        }
    }
}
