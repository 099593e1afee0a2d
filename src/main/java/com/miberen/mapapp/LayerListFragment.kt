package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import androidx.compose.runtime.internal.StabilityInferred
import com.miberen.mapapp.manager.LayerManager
import app.util.DeviceUtils

@StabilityInferred(parameters = 1)
open class LayerListFragment : ExpandableListBaseFragment("mtd.col.groups.tab0", "mtd.lst.pos.tab0") {

    override fun initContent() {
        val idx = findChildPosition(host?.getOverlayIdAt(mapViewId), currentLayerInfo)
        if (idx != -1 && expandableListView.isGroupExpanded(currentLayerInfo.getGroupPosition())) {
            expandableListView.setItemChecked(idx, true)
        }
    }

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val a = activity
        if (!DeviceUtils.isUsable(a)) return null
        val v = host?.let {
            it.getMapViewDefault()
        }
        val busy = v?.isBusy() ?: true // no map view: assume busy
        val mlMgr = LayerManager.getInstance(ctx)
        val dbDataLayers = mlMgr.queryVisibleLayers(!busy)
        val baseAndOverlays = mlMgr.queryBaseAndOverlayLayers(!busy, true)
        val categories = ctx.getString(R.string.overlays)
        val gi = buildLayerGroups(categories, dbDataLayers, baseAndOverlays)
        return buildAdapter(a!!, inflater, gi)
    }

    open fun buildAdapter(activity: Activity, inflater: LayoutInflater, groupsAndChildrenInfo: GroupedItems): LayerExpandableAdapter {
        val app = activity.application
        val withIcons = AppFeatures.isPremium(app)
        return LayerExpandableAdapter(activity, inflater, groupsAndChildrenInfo, withIcons)
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val adapter = payload as ExpandableListAdapter?
        val newLI = adapter?.getChild(groupPosition, childPosition) as LayerManager.LayerInfo
        val prev = host?.getOverlayIdAt(mapViewId) ?: -1L

        if (newLI.getLayerId() == prev) {
            return false
        }

        if (host?.addOverlayLayer(newLI, mapViewId) == true) {
            expandableListView.setItemChecked(findChildPosition(newLI.getLayerId(), currentLayerInfo), true)
            expandableListView.setItemChecked(findChildPosition(prev, currentLayerInfo), false)
            scheduleLayerToggleRemoval()
            return true
        }
        return false
    }

    companion object
}
