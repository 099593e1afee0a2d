/*
 * Base activity for screens that pair preference settings with a live map preview. It inflates the
 * subclass's layout, takes the TileMapPreviewFragment embedded in it and configures it from the
 * stored map zoom and center. The activity listens for preference changes only between onResume
 * and onPause; subclasses supply onSharedPreferenceChanged and can call refreshMapPreview to
 * redraw. Its map callbacks do nothing and return false, so the preview consumes no gestures on
 * their behalf.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.map.tile.Projection

/**
 * Foundation for activities with map previews (e.g. for map drawing preference settings)
 */
abstract class MapPreferenceActivity(private val layoutResId: Int) : ToolbarActivity(), TileMapViewCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    protected lateinit var prefs: SharedPreferences
    protected lateinit var mapPreviewFragment: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated first, because the preview fragment looked up below is
        // declared in it.
        setContentView(layoutResId)
        if(EdgeToEdgeHelper.isEdgeToEdge()) {
            val container = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(container)

            enableEdgeToEdge()
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The cast throws if the layout has no TileMapPreviewFragment at ResourceIds.mapPreview,
        // so every subclass layout must include one.
        mapPreviewFragment = supportFragmentManager.findFragmentById(ResourceIds.mapPreview) as TileMapPreviewFragment

        // createInitConfig may return null, in which case the preview keeps its own defaults.
        // Missing keys fall back to zoom 3 and a center built from 0 for both coordinates.
        val mapInitConfig = mapPreviewFragment.createInitConfig(this)?.apply {
            this.doDraw = false
            this.showZoomAnimation = true
            this.tapZoomEnabled = true
            this.blockTouch = true
            this.toggleButtonVisible = false
            this.zoom = prefs.getInt("map.zoom", 3)
            this.centerLat = AGeoPoint.fromE6(prefs.getInt("map.lat", 0))
            this.centerLon = AGeoPoint.fromE6(prefs.getInt("map.lon", 0))
        }
        if(mapInitConfig != null) {
            mapPreviewFragment.applyInitConfig(this, mapInitConfig)
        }
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
    }

    fun onZoomChanged(newZoom: Float) {
    }

    fun onScaleChanged(newScale: Float) {
    }

    override fun onProjectionChanged(newProjection: Projection) {
    }

    /**
     * Returning false leaves scroll events unhandled here.
     */
    override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    fun onMapTouch(event: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(event: MotionEvent) {
    }

    /**
     * Unregistering here pairs with registering in onResume, so no change callbacks arrive while
     * the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDoubleTap(e: MotionEvent): Boolean = false

    override fun onHeadingChanged(heading: Float) {}

    override fun onOverzoom(overzoomFactor: Float) {}

    /**
     * The protected property already produces a JVM getter named getMapPreviewFragment, so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("previewFragment")
    fun getMapPreviewFragment(): TileMapPreviewFragment = mapPreviewFragment

    fun refreshMapPreview() {
        mapPreviewFragment.refreshMap()
    }
}
