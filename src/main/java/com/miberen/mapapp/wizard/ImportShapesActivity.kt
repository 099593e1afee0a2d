/*
 * Shows a map preview of shapes read from the file in the launching intent and lets the user pick
 * which kinds of geometry to import. The data URI goes to the view model, which loads it with a
 * GeoJsonReader. Its LiveData results then fill the name field, the three switch labels, the map
 * bounds and the toasts. Each switch changes both the preview overlay's visibility flags and a
 * view model flag. The map is configured only after the fragment reports its layout is ready,
 * through TileMapPreviewFragment.LayoutReadyListener.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.miberen.mapapp.R.layout as LayoutIds
import com.miberen.mapapp.R.plurals as PluralIds
import com.miberen.mapapp.R.id as ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.layers.DrawnFeatureInfo
import com.miberen.mapapp.shapes.JPCShapeListActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.google.android.material.textfield.TextInputEditText
import app.geo.features.FeatureCollection
import app.wizard.ShapeImportViewModel
import R.GeoJsonReader
import com.miberen.mapapp.R.plurals as Plurals
import app.util.ViewAnimator2

class ImportShapesActivity : AppCompatActivity(), TileMapPreviewFragment.LayoutReadyListener {

    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var containerHitFeature: View
    private lateinit var tvHitFeature: TextView
    private lateinit var etName: TextInputEditText
    private lateinit var switchPoints: SwitchCompat
    private lateinit var switchPaths: SwitchCompat
    private lateinit var switchPolygons: SwitchCompat
    private lateinit var btCancel: Button
    private lateinit var btImport: Button

    private val viewModel: ShapeImportViewModel by viewModels()

    /**
     * A non-null feature puts its subtitle in the label and fades the container in; null fades the
     * container out without clearing the old text.
     */
    private fun handleHitFeature(feature: DrawnFeatureInfo?) {
        if (feature != null) {
            tvHitFeature.text = feature.getSubtitle(this@ImportShapesActivity)
            ViewAnimator2.fadeIn(this@ImportShapesActivity, containerHitFeature)
        } else {
            ViewAnimator2.fadeOut(this@ImportShapesActivity, containerHitFeature)
        }
    }

    /**
     * Blank names are ignored, so a blank file name leaves whatever the user already typed.
     */
    private fun setNameText(text: String) {
        if (!text.isBlank()) {
            etName.setText(text)
        }
    }

    /**
     * A null message clears any error shown on the name field.
     */
    private fun showNameError(error: String?) {
        etName.error = error
    }

    /**
     * The count fills the plural label and sets whether the switch can be used; a count of 0 shows
     * the zero-quantity text and disables the switch.
     */
    private fun updatePointsCount(cnt: Int) {
        switchPoints.text = resources.getQuantityString(PluralIds.points, cnt, cnt)
        switchPoints.isEnabled = cnt > 0
    }

    private fun updatePathsCount(cnt: Int) {
        switchPaths.text = resources.getQuantityString(Plurals.paths, cnt, cnt)
        switchPaths.isEnabled = cnt > 0
    }

    private fun updatePolygonsCount(cnt: Int) {
        switchPolygons.text = resources.getQuantityString(Plurals.polygons, cnt, cnt)
        switchPolygons.isEnabled = cnt > 0
    }

    private fun showToast(message: String?) {
        Toast.makeText(this@ImportShapesActivity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * A null collection leaves the preview as it is.
     */
    private fun showBounds(fc: FeatureCollection?) {
        fc?.apply {
            mapPreviewFrag.showFeatures(fc)
        }
    }

    /**
     * Called by the fragment through layoutListener. If createInitConfig returns null, the config
     * steps are skipped, but the info callback is still set.
     */
    override fun onLayoutReady() {
        val config = mapPreviewFrag.createInitConfig(this)
        if (config != null) {
            config.blockTouch = true
            config.showZoomControls = true
            config.toggleButtonVisible = false
            config.showZoomAnimation = true

            mapPreviewFrag.applyInitConfig(this, config)
        }

        mapPreviewFrag.setInfoCallback { handleHitFeature(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.layout_import_shapes)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            EdgeToEdgeHelper.applyInsets(findViewById<ViewGroup>(android.R.id.content))
            enableEdgeToEdge()
        }

        title = "Import Shapes"

        // The listener is set before the transaction is committed, so the fragment has it when its
        // layout becomes ready.
        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this@ImportShapesActivity
        supportFragmentManager.beginTransaction().add(ResourceIds.map_preview_container, mapPreviewFrag).commit()

        containerHitFeature = findViewById(ResourceIds.container_hit_feature)
        tvHitFeature = findViewById(ResourceIds.tv_hit_feature)
        etName = findViewById(ResourceIds.et_name)
        // The observers use this activity as their lifecycle owner, so they stop when it is
        // destroyed.
        viewModel.getFileName().observe(this) { setNameText(it) }
        viewModel.getMessage().observe(this) { showNameError(it) }

        switchPoints = findViewById(ResourceIds.switch_points)
        // When featuresOverlay is null, only the refresh and the view model call take effect. The
        // view model gets the inverse of the switch state.
        switchPoints.setOnCheckedChangeListener { _, isChecked ->
            mapPreviewFrag.featuresOverlay?.setShowBaseObjects(isChecked)
            mapPreviewFrag.refreshMap()
            viewModel.setDetailed(!isChecked)
        }

        switchPaths = findViewById(ResourceIds.switch_paths)
        // The paths switch toggles markers and lines together before refreshing, and passes the
        // inverse of its state to setSelected.
        switchPaths.setOnCheckedChangeListener { _, isChecked ->
            mapPreviewFrag.featuresOverlay?.apply {
                setShowMarkers(isChecked)
                setShowLines(isChecked)
            }
            mapPreviewFrag.refreshMap()
            viewModel.setSelected(!isChecked)
        }

        switchPolygons = findViewById(ResourceIds.switch_polygons)
        // The polygons switch toggles polygons and points together, and passes the inverse of its
        // state to setReversed.
        switchPolygons.setOnCheckedChangeListener { _, isChecked ->
            mapPreviewFrag.featuresOverlay?.apply {
                setShowPolygons(isChecked)
                setShowPoints(isChecked)
            }
            mapPreviewFrag.refreshMap()
            viewModel.setReversed(!isChecked)
        }

        btCancel = findViewById(ResourceIds.bt_cancel)
        btCancel.setOnClickListener {
            finish()
        }

        btImport = findViewById(ResourceIds.bt_import)
        // The list screen opens only when save returns true. This activity is not finished, so it
        // stays on the back stack.
        btImport.setOnClickListener {
            if (viewModel.save(this)) {
                startActivity(Intent(this, JPCShapeListActivity::class.java))
            }
        }

        viewModel.getShape().observe(this) { showBounds(it) }
        viewModel.getPageCount().observe(this) { updatePointsCount(it) }
        viewModel.getFeatureCount().observe(this) { updatePathsCount(it) }
        viewModel.getLabelCount().observe(this) { updatePolygonsCount(it) }
        viewModel.getInfo().observe(this) { showToast(it) }

        // Without a data URI nothing is loaded, and the views keep whatever the view model's
        // LiveData already holds.
        intent.data?.apply {
            val reader = GeoJsonReader(this@ImportShapesActivity)
            viewModel.load(this@ImportShapesActivity, reader, this)
        }
    }
}
