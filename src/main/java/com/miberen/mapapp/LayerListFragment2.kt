/*
 * Lists the map layers available for the current map view as an expandable list in the layer
 * toggle dialog and keeps the active tiled overlay's row checked. createAdapter queries the layer
 * manager twice, once for base and once for extended layers, and passes the grouped result to
 * LayerExpandableAdapter. initContent then checks the active layer's row and asks the parent
 * dialog to refresh its clear button. A child click passes the chosen layer to the host and runs
 * initContent again.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView

import app.util.DeviceUtils

import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.DbLayerManager.LayerInfo

/**
 * Fragment showing the available map layers in a tab of the layer toggle dialog.
 */
open class LayerListFragment2 : ExpandableListBaseFragment(
    "mtd.col.groups.tab1", "mtd.lst.pos.tab1"
) {
    private var selectedPosition = ExpandableListView.INVALID_POSITION

    override fun onPrepare() {
        reloadAdapter()
    }

    /**
     * Hook to set the selection of the list items.
     */
    override fun initContent() {
        mapHost?.getMapView(mapViewId)?.also { mapView ->
            mapView.tiledOverlay?.also { to ->
                val id = to.layerId
                // A row is checked only when a position was found and the group recorded in config
                // is expanded; with no tiled overlay, the previously selected row is unchecked
                // instead.
                val position = findChildPosition(id, config)
                if (position != ExpandableListView.INVALID_POSITION) {
                    if (listView.isGroupExpanded(config.group)) {
                        selectedPosition = position
                        listView.setItemChecked(selectedPosition, true)
                    }
                }
            } ?: run {
                if (selectedPosition != AbsListView.INVALID_POSITION) {
                    listView.setItemChecked(selectedPosition, false)
                }
            }
        }

        parentFragment?.also {
            if (it is MapLayerToggleTabsDialogFragment) {
                it.updateClearButton()
            }
        }
    }

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity
        return if (activity == null || !DeviceUtils.isUsable(activity)) {
            null
        } else {
            val mapView = mapHost?.getMapView()
            // Layers are queried as online only when a map view exists and is not busy.
            val isOnline = mapView != null && !mapView.isBusy
            val dbLayerManager = DbLayerManager.getInstance(ctx)

            val baseLayers = dbLayerManager.queryVisibleLayers(isOnline)
            // currentCRSId holds the tiled map layer's layerId, or null when there is no map view
            // or tiled layer.
            val currentCRSId = if (mapView != null) {
                val tl = mapView.tiledMapLayer
                tl?.layerId
            } else null
            val extendedLayers = dbLayerManager.queryVisibleLayers(isOnline, true, currentCRSId)
            val groups =
                buildLayerGroups(ctx.getString(R.string.bb_basic_layer), ArrayList<Any>(baseLayers), extendedLayers)

            val app = activity.application
            val isPro = AppHelper.isPremium(app)

            LayerExpandableAdapter(ctx, inflater, groups, isPro)
        }
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = payload ?: return false

        val li = adapter.getChild(groupPosition, childPosition) as LayerInfo? ?: return false
        val oldLayerId = mapHost?.getActiveTiledOverlayId(mapViewId) ?: -1L
        mapHost?.apply {
            isLayerVisible(li, mapViewId)
        }
        initContent()

        // This runs after initContent, so the old layer's row is unchecked last; clicking the
        // layer that is already active therefore leaves its row unchecked.
        if (oldLayerId != -1L) {
            val pos = findChildPosition(oldLayerId, config)
            listView.setItemChecked(pos, false)
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        tvEmpty.setText(R.string.msg_no_layers_available)
        // The non-null assertion throws if the base class returned no view.
        return v!!
    }
}
