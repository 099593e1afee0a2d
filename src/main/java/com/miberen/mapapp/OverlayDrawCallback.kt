/*
 * Map action that hands a fixed feature collection to an overlay when the fragment applies it.
 */
package com.miberen.mapapp

import com.miberen.mapapp.layers.GDFeaturesOverlay
import app.geo.features.FeatureCollection

/**
 * Sets a feature collection to an overlay.
 */
class OverlayDrawCallback internal constructor(private val overlay: GDFeaturesOverlay, private val features: FeatureCollection) :
    TileMapPreviewFragment.MapViewAction {

    override fun apply(mapView: TiledMapView) {
        // The map view argument is not used; the features go straight to the overlay.
        overlay.addFeatures(features)
    }
}
