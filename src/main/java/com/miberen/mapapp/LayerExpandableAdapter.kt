/*
 * Expandable-list adapter showing group titles and, under each, LayerInfo entries. Each child row
 * shows the layer label, with its description in parentheses, and an icon that getLayerIcon
 * chooses from whether the layer's class name is in the enabled list fetched at construction. Rows
 * are recycled through holder objects kept in the view tag, and ids are plain positions.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import com.miberen.mapapp.manager.DbLayerManager.LayerInfo

open class LayerExpandableAdapter(ctx: Context, private val inflater: LayoutInflater, private val groups: List<String>,
                                  private val children: List<List<LayerInfo>>, private val ignoreEnabled: Boolean) : BaseExpandableListAdapter() {

    /**
     * Unchecked casts: GroupedItems must hold strings as groups and LayerInfo lists as children,
     * or a ClassCastException only surfaces later when rows are read.
     */
    constructor(ctx: Context, inflater: LayoutInflater,
                groupsAndChildrenInfo: ExpandableListBaseFragment.GroupedItems, ignoreEnabled: Boolean) : this(ctx, inflater,
            groupsAndChildrenInfo.groups as List<String>,
            groupsAndChildrenInfo.children as List<List<LayerInfo>>,
            ignoreEnabled)

    /**
     * Fetched once, so layers enabled after construction show up only in a newly built adapter.
     */
    private val enabledLayers: List<String> = MapAppSpecificsProvider.get(ctx).getEnabledLayers()

    private val useAltIcons: Boolean = ctx.applicationContext.resources.getBoolean(R.bool.app_use_alt_layer_icons)

    private var store: LayerProvider? = null

    init {
        if (useAltIcons)
            store = MapAppSpecificsProvider.get(ctx)
    }

    /**
     * Example: label "Roads" with desc "Main" gives "Roads (Main)"; a null or blank desc gives
     * just "Roads".
     */
    private fun formatLayerLabel(c: LayerInfo): String {
        val layerDesc = c.desc
        return if (layerDesc.isNullOrBlank()) {
            c.label
        } else {
            "${c.label} ($layerDesc)"
        }
    }

    /**
     * With ignoreEnabled true, every layer counts as not enabled, whatever the list holds.
     */
    private fun isEnabledLayer(c: LayerInfo): Boolean {
        return !ignoreEnabled && enabledLayers.contains(c.className)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): LayerInfo {
        return children[groupPosition][childPosition]
    }

    override fun getGroup(groupPosition: Int): String {
        return groups[groupPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Returns -1 for a bulk-download layer that is not enabled, meaning no icon. Otherwise enabled
     * layers get the edit map icon and the rest get the plain map icon. Overrides should keep -1
     * as the signal to hide the icon.
     */
    open fun getLayerIcon(layerInfo: LayerInfo): Int {
        val isBulkdownload = layerInfo.bulkDownload
        val isEnabledLayer = isEnabledLayer(layerInfo)

        if (isBulkdownload && !isEnabledLayer) {
            return -1
        }

        return if (isEnabledLayer) R.drawable.ic_24px_map_edit else R.drawable.ic_24px_map
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup): View {
        val view: View
        val holder: ExpandableLayersListAdapter.ViewHolderChild

        // A new row is inflated and its views are cached in a ViewHolderChild on the tag. A
        // recycled row reuses that holder, so convertView must come from this same layout.
        if (convertView == null) {
            view = inflater.inflate(R.layout.layer_childitem, parent, false)
            holder = ExpandableLayersListAdapter.ViewHolderChild()
            holder.layerLabelCTV = view.findViewById(android.R.id.text1)
            holder.checkButton = view.findViewById(R.id.b_check)
            holder.iconLayerTypeIV = view.findViewById(R.id.iv_self_sign)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ExpandableLayersListAdapter.ViewHolderChild
        }

        val layerInfo = getChild(groupPosition, childPosition)

        holder.layerLabelCTV.text = formatLayerLabel(layerInfo)

        val iconRes = getLayerIcon(layerInfo)
        // Visibility is set on every bind because a recycled row may still carry the previous
        // row's hidden or shown state.
        holder.iconLayerTypeIV.visibility = if (iconRes == -1) View.GONE else View.VISIBLE

        if (iconRes != -1) {
            holder.iconLayerTypeIV.setImageResource(iconRes)
        }

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ExpandableLayersListAdapter.ViewHolderGroup

        if (convertView == null) {
            // Inflated without a parent, so layout params on the root of layer_group_item are not
            // applied.
            view = inflater.inflate(R.layout.layer_group_item, null as ViewGroup?)
            holder = ExpandableLayersListAdapter.ViewHolderGroup()
            holder.textView = view.findViewById(R.id.spinnerTarget)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ExpandableLayersListAdapter.ViewHolderGroup
        }

        val label = getGroup(groupPosition)
        holder.textView.text = label

        return view
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * These ids stay stable only while the lists keep their order, because the ids are positions.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
