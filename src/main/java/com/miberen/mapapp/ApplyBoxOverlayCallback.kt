package com.miberen.mapapp

import com.miberen.mapapp.layers.BBoxLayer
import com.miberen.mapapp.model.BBox84

/**
 * Simple implementation that can set a new BBox to the fragments overlay.
 *
 * If there is no overlay set in the fragment, we are expected to create
 * a new BBoxLayer, otherwise update it.
 */
class ApplyBoxOverlayCallback internal constructor(
    private val zoomToBox: Boolean,
    private val box: BBox84,
    private val center: Boolean,
    private val fragment: TileMapPreviewFragment,
    private val useMask: Boolean,
    private val fillColor: Int
) : TileMapPreviewFragment.MapViewAction {

    override fun apply(mapView: TiledMapView) {
        if (zoomToBox) {
            // Passes one level below the level computed for the box, so a box whose level is 12
            // passes 11.
            mapView.isZoomLevelValid(mapView.getZoomLevelForBox(box) - 1)
        }

        if (center) {
            mapView.setMapCenter(box.getCenter())
        }
        val l = fragment.layer
        if (l == null) {
            // Without a context no layer is created, but the refresh below still runs.
            fragment.context?.let { ctx ->
                val bboxLayer = BBoxLayer(ctx, box)
                if (useMask) {
                    bboxLayer.setMode(BBoxLayer.DrawMode.MASK)
                    bboxLayer.setFillColor(fillColor)
                }
                mapView.moveLayerToTop(bboxLayer)
                // Storing the layer makes later calls update it instead of adding another one.
                fragment.layer = bboxLayer
            }
        } else {
            // An existing layer only gets the new box; useMask and fillColor are not applied to
            // it.
            l.setBbox(box)

        }
        mapView.refresh()
    }
}
