/*
 * Shows map layers in an expandable list and lets the user switch the overlay shown on the map
 * identified by mapViewId. createAdapter gathers layer lists from the layer manager into groups,
 * and buildAdapter wraps them in a LayerExpandableAdapter. A child click hands the chosen layer to
 * mapHost and moves the checked mark from the old row to the new one.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import androidx.compose.runtime.internal.StabilityInferred
import com.miberen.mapapp.manager.DbLayerManager as LayerManager
import app.util.DeviceUtils

@StabilityInferred(parameters = 1)
open class LayerListFragment : ExpandableListBaseFragment("mtd.col.groups.tab0", "mtd.lst.pos.tab0") {

    override fun initContent() {
        // The overlay currently on the map is looked up in the list, and its row is checked only
        // when found and its group is expanded, since a collapsed group has no visible row to
        // mark.
        val idx = findChildPosition(mapHost?.getOverlayIdAt(mapViewId), config)
        if (idx != -1 && listView.isGroupExpanded(config.group)) {
            listView.setItemChecked(idx, true)
        }
    }

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val a = activity
        // Returns no adapter when the activity is not usable, which also guards the a!! below.
        if (!DeviceUtils.isUsable(a)) return null
        val v = mapHost?.let {
            it.getMapView()
        }
        // The busy state is inverted and passed to both queries, so a missing map view is treated
        // like a busy one.
        val busy = v?.isBusy() ?: true // no map view: assume busy
        val mlMgr = LayerManager.getInstance(ctx)
        val dbDataLayers = ArrayList<Any>(mlMgr.queryVisibleLayers(!busy))
        val baseAndOverlays = mlMgr.queryBaseAndOverlayLayers(!busy, true)
        val categories = ctx.getString(R.string.overlays)
        val gi = buildLayerGroups(categories, dbDataLayers, baseAndOverlays)
        return buildAdapter(a!!, inflater, gi)
    }

    open fun buildAdapter(activity: Activity, inflater: LayoutInflater, groupsAndChildrenInfo: GroupedItems): LayerExpandableAdapter {
        val app = activity.application
        // Icons in the rows are enabled only when AppHelper reports the application as premium.
        val withIcons = AppHelper.isPremium(app)
        return LayerExpandableAdapter(activity, inflater, groupsAndChildrenInfo, withIcons)
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val adapter = payload as ExpandableListAdapter?
        val newLI = adapter?.getChild(groupPosition, childPosition) as LayerManager.LayerInfo
        // Falls back to -1 when there is no host, so any real layer id differs from it.
        val prev = mapHost?.getOverlayIdAt(mapViewId) ?: -1L

        // Picking the layer that is already shown does nothing and leaves the click unhandled.
        if (newLI.layerId == prev) {
            return false
        }

        // The check marks move only after the host accepts the layer; on failure the list stays as
        // it was and false is returned.
        if (mapHost?.addOverlayLayer(newLI, mapViewId) == true) {
            listView.setItemChecked(findChildPosition(newLI.layerId, config), true)
            listView.setItemChecked(findChildPosition(prev, config), false)
            scheduleLayerToggleRemoval()
            return true
        }
        return false
    }

    companion object
}
