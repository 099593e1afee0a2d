package com.miberen.mapapp

import android.app.Application
import android.graphics.Point
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import app.util.ScreenHelper
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Adds a map file whose tiles are rendered on the device (a Mapsforge `.map`) as a layer: reads the file's area
 * ([ComputeBoundsCoroutine]), shows it on a preview map, takes name and zoom range; Save stores the layer
 * ([SaveLayerCoroutine]). Extras: `fpath` (the map file), `tc_classname` (the layer class, Mapsforge by default).
 */
class AddLocalRenderedMapActivity : ActionMenuActivity() {

    /** The source's projection as read from the file. */
    var sourceSrs: String? = null

    /** The area of the map file. */
    val bbox = BBox84()

    /** The size of the map in pixels, where the source knows it. */
    var mapSize: Point? = null

    /** Ground resolutions of the map's zoom levels. */
    val viewState = TileCoordinateConverter()

    /** The zoom level whose resolution matches the map's (the max zoom offered). */
    var suggestedMaxZoom = 20

    lateinit var mapPreviewFragment: TileMapPreviewFragment

    private lateinit var layer: LocalRenderedTileLayer
    private lateinit var file: File
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var tvInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_local_rendered_map)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        setTitle(R.string.add_rendered_map_title)

        val path = intent.getStringExtra("fpath")
        if (path == null) {
            finish()
            return
        }
        file = File(path)
        val specifics = MapAppSpecificsProvider.get(this)
        val layerClass = intent.getStringExtra("tc_classname")?.let { Class.forName(it) }
            ?: specifics.getLayerClassByName("tc.mpsfrg")!!
        layer = specifics.createLayer(layerClass) as LocalRenderedTileLayer

        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        mapPreviewFragment.setToggleVisible(false)
        etName = findViewById(R.id.etName)
        etMinZoom = findViewById(R.id.etMinZoom)
        etMaxZoom = findViewById(R.id.etMaxZoom)
        tvInfo = findViewById(R.id.tvMapInfo)
        findViewById<TextView>(R.id.tvMapFile).text = file.absolutePath
        if (savedInstanceState == null) etName.setText(file.nameWithoutExtension)

        readMapFile()
    }

    /** Reads the file's area and zoom; a readable file is shown on the preview map and can be saved. */
    private fun readMapFile() {
        val initValues = AtomicReference<MapItem?>()
        val error = AtomicReference<Exception?>()
        val center = AGeoPoint()
        lifecycleScope.launch {
            val box = withContext(Dispatchers.IO) {
                ComputeBoundsCoroutine(this@AddLocalRenderedMapActivity, initValues, layer, file, center, error).invoke(this)
            }
            val style = initValues.get()?.style
            if (box == null || style?.enabled == false) {
                tvInfo.text = getString(R.string.rendered_map_unreadable, error.get()?.message ?: style?.label ?: file.name)
                return@launch
            }
            tvInfo.text = getString(R.string.rendered_map_area, box.toString())
            etMinZoom.setText("0")
            etMaxZoom.setText(suggestedMaxZoom.toString())

            val app = applicationContext as Application
            layer.initialize(
                app, LocalRenderedTileLayer.LocalRenderedTCInitConfig(
                    app, file.absolutePath, file.nameWithoutExtension, AppHelper.getBaseCacheDir(app),
                    "preview_" + cacheName(), ".png", BBox84(box), 0, 20, 256, null, null
                ), null
            )
            layer.createView(this@AddLocalRenderedMapActivity, layoutInflater)?.let {
                findViewById<FrameLayout>(R.id.rendererConfig).addView(it)
            }
            val zoom = (suggestedMaxZoom - 4).coerceIn(0, 20)
            mapPreviewFragment.applyInitConfig(
                app, TileMapPreviewFragment.MapInitConfig(layer, center.latitude, center.longitude, zoom, offline = false)
            )
            mapPreviewFragment.showAndFitBBox(BBox84(box))
            enableMenuAction()
        }
    }

    /** The name of the layer's tile cache: the file's name, letters and digits only. */
    private fun cacheName() = "mf_" + file.nameWithoutExtension.replace(Regex("[^A-Za-z0-9]"), "_")

    /** Save: checks name and zoom range, then stores the layer. */
    override fun onMenuAction() {
        val label = etName.text.toString().trim()
        if (label.isEmpty()) {
            etName.error = getString(R.string.name_empty)
            return
        }
        val minZoom = etMinZoom.text.toString().toIntOrNull()
        val maxZoom = etMaxZoom.text.toString().toIntOrNull()
        if (minZoom == null || maxZoom == null || minZoom < 0 || maxZoom > 20 || minZoom > maxZoom) {
            etMaxZoom.error = getString(R.string.rendered_map_zoom_range)
            return
        }
        ScreenHelper.updateOrientationLock(this, true)
        lifecycleScope.launch {
            SaveLayerCoroutine(layer, this@AddLocalRenderedMapActivity, file, label, cacheName(), minZoom, maxZoom).invoke(this)
        }
    }
}
