package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import com.miberen.mapapp.manager.DbLayerManager

/**
 * Loads the layer infos matching the given selection from the fragment's layer manager.
 */
internal class SearchLayers(
    private val fragment: ManageLayersListFragment,
    private val selection: String?,
    private val selectionArgs: Array<String>?,
    private val sortOrder: String?
) : suspend (CoroutineScope) -> ArrayList<DbLayerManager.LayerInfo> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<DbLayerManager.LayerInfo> {
        // Selection, its arguments and sort order pass through unchanged, so any null among them
        // is left for getLayerInfos to interpret.
        return fragment.layerManager.getLayerInfos(selection, selectionArgs, sortOrder)
    }
}
