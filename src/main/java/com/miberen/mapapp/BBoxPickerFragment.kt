/*
 * Builds a dialog that shows a small tile map, using the layer id, centre and zoom that the map
 * screen stored in preferences. Pressing OK posts the map's visible bounding box as "bbox" under
 * the fragment result key from the arguments, with "reqBBox" as the default key; Cancel posts
 * nothing.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint

/**
 * Picks a bounding box on a small map (the map screen's base layer, centre and zoom): OK hands the visible box as the
 * parcelable `bbox` to the fragment result listener of the argument `reqKey`.
 */
class BBoxPickerFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // With no stored layer id, the id -1 is passed to the layer manager.
        val layer = DbLayerManager.getInstance(ctx)
            .createTiledMapLayer(ctx, ILayerManager.LayerId(prefs.getLong("map.layer.id", -1)), true)
        val mapView = ScreenTileMapView2(ctx).apply {
            // The centre is stored as micro-degree ints (default 0, 0), and the zoom defaults to
            // 12.
            init(ctx, AppHelper.getBaseCacheDir(ctx), layer, com.miberen.mapapp.shapes.MapViewInitCallback(),
                AGeoPoint.fromE6(prefs.getInt("map.lat", 0)), AGeoPoint.fromE6(prefs.getInt("map.lon", 0)),
                prefs.getInt("map.zoom", 12))
        }
        val frame = FrameLayout(ctx).apply {
            addView(mapView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.density * 300).toInt()))
        }
        val reqKey = requireArguments().getString("reqKey") ?: "reqBBox"
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.bbox_pick)
            .setView(frame)
            .setPositiveButton(R.string.ok) { _, _ ->
                setFragmentResult(reqKey, Bundle().apply { putParcelable("bbox", mapView.getVisibleBoundingBox()) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
