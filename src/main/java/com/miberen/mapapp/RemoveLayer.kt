package com.miberen.mapapp

import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.manager.DbLayerManager
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the layer with the given id to the fragment's layer manager.
 */
internal class RemoveLayer(
    private val fragment: ManageLayersListFragment,
    private val layerId: Long
) : suspend (CoroutineScope) -> DbLayerManager.LayerInfo? {

    override suspend fun invoke(scope: CoroutineScope): DbLayerManager.LayerInfo? {
        // The raw Long id is wrapped in ILayerManager.LayerId first, and whatever the lookup
        // yields, including null, is returned unchanged.
        return fragment.layerManager.getLayerInfo(ILayerManager.LayerId(layerId))
    }
}
