/*
 * Lets the user edit the style of one feature while a map preview shows it. onCreate looks up the
 * "gdId" extra in the view model's styleState, puts the match into styleData, and adds the map
 * fragment and StylePropertiesFragment. Once the map reports its layout, onLayoutReady centres and
 * zooms the preview on that feature and draws the whole style state. Every pause saves through
 * OverlayManager.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import R.OverlayManager
import R.StylePropertiesFragment
import R.StylePropertiesViewModel
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.util.GeoUtils
import app.geo.features.GdObjectUtils
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ToolbarActivity

/**
 * Activity that uses a map and properties fragment to edit style properties of a feature.
 */
class EditGDObjectStylePropertiesWithMapActivity : ToolbarActivity(), TileMapPreviewFragment.LayoutReadyListener {

    private val viewModel: StylePropertiesViewModel by viewModels()

    lateinit var mapPreviewFrag: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIdTable.activity_edit_gdobj_style)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }

        val extras = intent.extras
        if (extras != null) {
            // Bundle.getLong gives 0 when the key is absent. If styleState is null or holds no
            // object with this id, styleData keeps its previous value.
            val gdId = extras.getLong("gdId")
            viewModel.styleState?.findById(gdId)?.let {
                viewModel.styleData.value = it
            }
        }

        mapPreviewFrag = TileMapPreviewFragment()
        // The listener is set before the fragment is added, because onLayoutReady needs the
        // preview's measured width and height.
        mapPreviewFrag.layoutListener = this

        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().add(ResourceIds.fragH0, mapPreviewFrag).add(ResourceIds.fragH1, StylePropertiesFragment()).commit()
    }

    // the changed style is stored with the shape in shapes.db
    override fun onPause() {
        super.onPause()
        OverlayManager.getInstance(this).save()
    }

    override fun onLayoutReady() {
        // When createInitConfig returns null, nothing is configured or drawn.
        mapPreviewFrag.createInitConfig(this)?.also { mapInitConfig ->
            mapInitConfig.blockTouch = true
            mapInitConfig.showZoomControls = true
            mapInitConfig.toggleButtonVisible = false
            mapInitConfig.showZoomAnimation = true

            viewModel.styleData.value?.also { gdo ->
                mapInitConfig.centerLat = gdo.center.latitude
                mapInitConfig.centerLon = gdo.center.longitude
                // Zoom comes from the feature's bounding box and the preview's pixel size, limited
                // by the layer's maximum zoom level.
                GdObjectUtils.getBoundingBox(gdo).also { bb ->
                    mapInitConfig.zoom = GeoUtils.zoomLevelFor(bb, mapPreviewFrag.mapWidth, mapPreviewFrag.mapHeight, 1f, mapInitConfig.mapLayer.maxZoomLevel, mapInitConfig.mapLayer.tileSizeOverride)
                }
            }

            // The config is applied even when styleData is empty, keeping whatever centre and zoom
            // createInitConfig set. Features are drawn only after the config is applied.
            mapPreviewFrag.applyInitConfig(this, mapInitConfig)
            viewModel.styleState?.also {
                mapPreviewFrag.showFeatures(it, false)
            }
        }
    }

}
