/*
 * Runs a map mode for picking a bounding box to cache. On creation it takes the selection overlay
 * from the overlay manager, applies any initial bounds and adds two menu items. It also switches
 * off map feature 8 if that feature was on and the heading was not zero, and hides the compass and
 * map controls. The apply item packs the selected box, the layer ids, the start zoom and the
 * overlay's rectangle into an Intent for CacheMapSpecifyZoomActivity. Destroy removes the overlay
 * and restores what creation hid or turned off.
 */
package app.mapui

import android.content.Intent
import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.cache.CacheMapType
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.RectSelectionLayer as TrimBBoxOverlay

/**
 * The [ActionMode] responsible for the "select bounds" mode.
 */
class TrimBBoxActionMode(private val tileMapActivity: TileMapActivity, private val bounds: RectF?) : ActionMode.Callback {

    /**
     * May be null: creation and apply then return false, and destroy skips removing the overlay.
     */
    private val layerManager = tileMapActivity.getOverlayManager()

    private val mapView = tileMapActivity.getMapView()

    /**
     * Assigned only in onCreateActionMode, after the layerManager null check. The reset and apply
     * branches read it.
     */
    private lateinit var trimBBoxOverlay: TrimBBoxOverlay

    /**
     * Records whether creation turned feature 8 off. Destroy then turns it back on and shows the
     * compass only when this is true, so a map that was never rotated is left as it was.
     */
    private var rotated = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ITEM_FIRST -> { // finish
                tileMapActivity.getMapActionController()?.finishTrimBoxMode()
            }

            MENU_ITEM_FIRST + 1 -> { // apply
                layerManager ?: return false

                // The box comes from the manager's bbox overlay. If it or the base layer is
                // missing, nothing is started, but the click still returns true.
                val bbox = layerManager.getBboxOverlay()?.getBoundingBox()
                val baseMapLayer = mapView.tiledMapLayer
                if (bbox != null && baseMapLayer != null) {
                    val intent = Intent(tileMapActivity, CacheMapSpecifyZoomActivity::class.java)
                    val overlay = mapView.tiledOverlay

                    intent.putExtra("cacheMapType", CacheMapType.BBox)
                    intent.putExtra("tcId", baseMapLayer.layerId)
                    baseMapLayer.layerName?.let {
                        intent.putExtra("baseLayerUUID", it)
                    }
                    overlay?.let {
                        intent.putExtra("overlayId", it.layerId)
                        it.layerName?.let {
                            intent.putExtra("overlayUUID", it)
                        }
                    }
                    // Falls back to the current map zoom when there is no tiled overlay. With an
                    // overlay whose minZoomLevel is 5, zoomStart is 5.
                    intent.putExtra("zoomStart", overlay?.minZoomLevel ?: mapView.zoomLevel)
                    intent.putExtra("bboxString", bbox.toSerializedString())
                    intent.putExtra("baseScale", mapView.baseScale)
                    // Passes the current selection rectangle along, so the next screen gets the
                    // trimmed state as well as the serialized box.
                    intent.putExtra("trimBBoxState", trimBBoxOverlay.getRect())

                    // The mode is ended before the zoom activity is started.
                    tileMapActivity.getMapActionController()?.finishTrimBoxMode()
                    tileMapActivity.startActivity(intent)
                }
            }

            MENU_ITEM_FIRST + 2 -> { // reset
                with(tileMapActivity.resources) {
                    val verticalPadding = getDimension(DimenRes.trim_bbox_padding)
                    // The first edge gets the extra padding added. For example, padding 16 and
                    // extra 8 give setEdges(24, 16, 16, 16).
                    val horizontalPadding = verticalPadding + getDimension(DimenRes.trim_bbox_padding_extra)
                    trimBBoxOverlay.setEdges(horizontalPadding, verticalPadding, verticalPadding, verticalPadding)
                }
                // Redraws the map so the reset rectangle appears at once.
                mapView.refresh()
            }

            else -> return false
        }

        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false here cancels the action mode, so none of the overlay setup below runs.
        layerManager ?: return false

        // 15 is the trim bbox overlay
        trimBBoxOverlay = (layerManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.BBOX)) as TrimBBoxOverlay
        // Initial bounds are optional. Without them the overlay keeps its own rectangle.
        bounds?.let {
            trimBBoxOverlay.setBounds(it)
        }

        // --- action-mode menu-items ---
        menu.run {
            add(Menu.NONE, MENU_ITEM_FIRST + 1, Menu.NONE, StringRes.cache_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            add(Menu.NONE, MENU_ITEM_FIRST + 2, Menu.NONE, ResourceIds2.reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        // 8 is the rotation feature
        rotated = mapView.isFeatureEnabled(8) && mapView.heading != 0f
        if (rotated) {
            mapView.setFeature(8, false)
            tileMapActivity.hideCompass()
        }

        tileMapActivity.hideMapControls()

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        layerManager?.removeOverlay(MapOverlayManager.OVERLAY_TYPES.BBOX)
        tileMapActivity.invalidateOptionsMenu()
        mapView.refresh()
        // Clears the controller's reference so it no longer points at this finished mode.
        tileMapActivity.getMapActionController()?.trimBoxActionMode = null

        if (rotated) {
            mapView.setFeature(8, true)
            tileMapActivity.showCompass()
        }

        tileMapActivity.showMapControls()
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // False tells the framework the menu needs no update.
        return false
    }

    companion object {
        /**
         * Item ids are offsets from this base: the apply item is base + 1 and the reset item is
         * base + 2.
         */
        private const val MENU_ITEM_FIRST = 101
    }
}
