package com.miberen.mapapp.shapes

import app.util.AppLog
import com.miberen.mapapp.EmptyTileMapViewCallback
import com.miberen.mapapp.TiledMapView

/**
 * Logs and refreshes the map view once it is initialized.
 *
 */
class MapViewInitCallback : EmptyTileMapViewCallback() {
    /**
     * Only readiness is handled; other callbacks keep the EmptyTileMapViewCallback defaults.
     */
    override fun onMapViewReady(view: TiledMapView) {
        AppLog.log("mapViewInited")
        view.refresh()
    }

}
