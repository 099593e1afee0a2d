package app.jpc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback

/**
 * A map view in a Compose screen: a [ScreenTileMapView2] set up from [config] (layer, centre, zoom); [update] runs
 * on it after each composition (e.g. to put features on it), [callback] gets its events.
 */
@Composable
fun JpcMapView(modifier: Modifier, config: MapConfig, update: (ScreenTileMapView2) -> Unit, callback: TileMapViewCallback) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            ScreenTileMapView2(context).apply {
                init(context, AppHelper.getBaseCacheDir(context), config.mapLayer, callback,
                    config.center.getLatitude(), config.center.getLongitude(), config.zoom)
            }
        },
        update = update
    )
}
