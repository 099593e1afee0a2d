/*
 * Sets a layer's opacity through the layer manager. It first converts the TiledMapLayer into the
 * manager's LayerId with CREATOR.fromMapLayer.
 */
package com.miberen.mapapp

import com.miberen.mapapp.manager.ILayerManager
import kotlinx.coroutines.CoroutineScope

class LayerOpacityCoroutine(
    private val activity: TileMapActivity,
    private val layer: TiledMapLayer,
    private val opacity: Float) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.layerManager.setLayerOpacity(
            ILayerManager.LayerId.CREATOR.fromMapLayer(layer), opacity
        )
    }
}
