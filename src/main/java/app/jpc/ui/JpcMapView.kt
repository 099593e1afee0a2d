package app.jpc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback

/**
 * A map view in Compose showing [mapConfig] (layer, centre, zoom); [onMapView] gets the view once it is made,
 * [callback] its events (`onMapViewReady` once it has its size).
 */
@Composable
fun JpcMapView(
    modifier: Modifier,
    mapConfig: MapConfig,
    onMapView: (ScreenTileMapView2) -> Unit,
    callback: TileMapViewCallback
) {
    AndroidView(modifier = modifier, factory = { ctx ->
        ScreenTileMapView2(ctx).also {
            it.init(ctx, AppHelper.getBaseCacheDir(ctx), mapConfig.mapLayer, callback,
                mapConfig.center.latitude, mapConfig.center.longitude, mapConfig.zoom)
            onMapView(it)
        }
    })
}
