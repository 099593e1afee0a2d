package com.miberen.mapapp.shapes

import android.os.Bundle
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

    private inline fun handleFeatureSelected(info: DrawnFeatureInfo?) {
        if (info != null) {
            viewModel.itemData.value?.findById(info.id)?.also {
                viewModel.extraData.value = it
                mapPreviewFrag.getMapView().moveMap(it.center.latitude, it.center.longitude)
                viewPager.currentItem = 1
            }
        } else {
            viewModel.extraData.value = null
            viewPager.currentItem = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val edgeToEdgeEnabled = EdgeToEdgeHelper.isEnabled()
        if (edgeToEdgeEnabled) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        if (edgeToEdgeEnabled) {
            EdgeToEdgeHelper.applyTo(findViewById(android.R.id.content))
        }
        setContentView(ResourceIdTable.activity_shape_details)

        viewPager = findViewById(ResourceIds.viewpager)
        viewPager.isUserInputEnabled = false
        viewPager.adapter = PageAdapter(this)

        shapeMan = ShapeStore.getInstance(this)

        val extras = intent.extras
        if (extras != null && extras.containsKey("shapeId")) {
            val shapeId = extras.getLong("shapeId")
            viewModel.also { vm ->
                vm.selectedItem = shapeMan.getByIds(longArrayOf(shapeId)).first()
                vm.itemData.value = shapeMan.getById(this, shapeId)
            }
        }
        intent.extras

        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this
        supportFragmentManager.beginTransaction().add(ResourceIds.fragH0, mapPreviewFrag).commit()
        mapPreviewFrag.infoCallbackFlow = ::handleFeatureSelected
    }

    override fun onLayoutReady() {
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
                mic.zoom = GeoUtils.zoomLevelFor(bb, mapPreviewFrag.mapWidth, mapPreviewFrag.mapHeight, 1f, mic.mapLayer.width, mic.mapLayer.height)
                mapPreviewFrag.applyInitConfig(this, mic)
                mapPreviewFrag.showFeatures(fc, false)
            }
        }
    }

    private class PageAdapter(act: FragmentActivity) : FragmentStateAdapter(act) {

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
