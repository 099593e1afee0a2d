package com.miberen.mapapp

import com.miberen.mapapp.manager.ILayerManager
import kotlinx.coroutines.CoroutineScope

/** Removes the given layer id from the fragment's layer manager. */
internal class LayerRemovalContinuation(
    private val fragment: LayerCacheFragment,
    private val layerId: ILayerManager.LayerId
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is not used; removal goes straight to the fragment's layer manager.
        fragment.layerManager.removeLayer(layerId)
    }
}
