/*
 * Builds the layer tab of the layer toggle dialog as an expandable list with up to three groups:
 * basic map layers and extended map layers, both limited to the current map's coordinate system,
 * and then the overlay manager's overlays. createAdapter fills parallel group and child lists and
 * wraps them in OverlayGroupAdapter, whose rows are LayerItem or OverlayItem wrappers. initContent
 * maps the active tiled layer and each overlay to flat list positions, sets their checked state,
 * and then tells the parent dialog whether any row is checked. A click either hands a layer to the
 * host or toggles an overlay's visibility.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import app.util.DeviceUtils

import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.DbLayerManager.LayerInfo

/**
 * Shows map layers and overlays which can be selected or toggled.
 */
@Suppress("DEPRECATION")
class MapTiledAndMapViewOverlaysListTabFragment : ExpandableListBaseFragment("mtd.col.groups.tab2", "mtd.lst.pos.tab2") {

    private var isPro: Boolean = false
    /**
     * Filled by createAdapter before any LayerItem is built; for non-premium users isLayerAllowed
     * dereferences it with !!.
     */
    private var cachedLayers: List<String>? = null
    /**
     * Flat position of the checked tiled-layer row, kept across initContent calls so that a new
     * selection can uncheck the old one.
     */
    private var selectedPosition = ExpandableListView.INVALID_POSITION
    /**
     * Overlay manager taken from the host activity in createAdapter; it supplies the overlay
     * group, the overlay titles and visibility toggling.
     */
    private var layerToggler: MapOverlayManager? = null

    /**
     * Finds the flat list position of the LayerItem with the given layerId by counting one row per
     * group header and one per child of an expanded group. A collapsed group adds only its header,
     * so its children are never found. Example: with two expanded groups of 2 and 3 children,
     * group 0's header brings the count to 1 and its children sit at 1 and 2; group 1's header
     * brings it to 4, so child 1 of group 1 is at 5. On a match the group and position are also
     * written into reuse; otherwise reuse is left unchanged and INVALID_POSITION is returned.
     */
    private fun findLayerPosition(
        layerId: Long,
        reuse: GroupAndIndex
    ): Int {
        val adapter = payload ?: return ExpandableListView.INVALID_POSITION

        var flatIndex = 0
        adapter.apply {
            for (g in 0 until groupCount) {
                flatIndex++
                if (listView.isGroupExpanded(g)) {
                    for (c in 0 until getChildrenCount(g)) {
                        getChild(g, c)?.also { child ->
                            if (child is LayerItem) {
                                if ((child.item as LayerInfo).layerId == layerId) {
                                    reuse.group = g
                                    reuse.index = flatIndex
                                    return flatIndex
                                }
                            }
                        }

                        flatIndex++
                    }
                }
            }
        }
        return ExpandableListView.INVALID_POSITION
    }

    /**
     * Same flat-position walk as findLayerPosition, but it matches OverlayItem rows whose wrapped
     * MapLayer equals mapOverlay.
     */
    private fun findOverlayPosition(
        mapOverlay: MapLayer,
        reuse: GroupAndIndex
    ): Int {
        val adapter = payload ?: return ExpandableListView.INVALID_POSITION

        var flatIndex = 0
        adapter.apply {
            for (g in 0 until groupCount) {
                flatIndex++
                if (listView.isGroupExpanded(g)) {
                    for (c in 0 until getChildrenCount(g)) {
                        getChild(g, c)?.also { child ->
                            if (child is OverlayItem) {
                                if (child.item == mapOverlay) {
                                    reuse.group = g
                                    reuse.index = flatIndex
                                    return flatIndex
                                }
                            }
                        }

                        flatIndex++
                    }
                }
            }
        }
        return ExpandableListView.INVALID_POSITION
    }

    /**
     * Gives the checked flag for a basic-layer row: false for premium users, otherwise whether the
     * layer's className is in the enabled-layers list cached by createAdapter.
     */
    private fun isLayerAllowed(layerInfo: LayerInfo): Boolean {
        return if (isPro) {
            false
        } else {
            cachedLayers!!.contains(layerInfo.className)
        }
    }

    override fun onPrepare() {
        reloadAdapter()
    }

    /**
     * Hook to set the selection of the list items.
     */
    override fun initContent() {
        mapHost?.getMapView(mapViewId)?.also { mapView ->
            mapView.tiledOverlay?.also { to ->
                val layerId = to.layerId
                val position = findLayerPosition(layerId, config)
                if (position != ExpandableListView.INVALID_POSITION) {
                    if (listView.isGroupExpanded(config.group)) {
                        // The previous row is unchecked first, so only one layer row stays checked
                        // when the active layer changes.
                        if (selectedPosition != AbsListView.INVALID_POSITION && position != selectedPosition) {
                            listView.setItemChecked(selectedPosition, false)
                        }
                        selectedPosition = position
                        listView.setItemChecked(selectedPosition, true)
                    }
                }
            } ?: run {
                // Without a tiled overlay the old row is unchecked, but selectedPosition keeps its
                // value.
                if (selectedPosition != AbsListView.INVALID_POSITION) {
                    listView.setItemChecked(selectedPosition, false)
                }
            }

            // Each overlay row's check mark follows the overlay's visible flag; overlays in
            // collapsed groups are skipped because no position is found for them.
            val selectedOverlays: List<MapLayer>? = layerToggler?.allOverlays
            if (selectedOverlays?.isNotEmpty() == true) {
                for (o in selectedOverlays) {
                    val selPos = findOverlayPosition(o, config)
                    if (selPos != ExpandableListView.INVALID_POSITION) {
                        if (listView.isGroupExpanded(config.group)) {
                            listView.setItemChecked(selPos, o.visible)
                        }
                    }
                }
            }
        }

        // Runs even without a map view, so the parent's clear button follows whatever rows are
        // still checked.
        notifyCheckedChanged()
    }

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity
        return if (activity == null || !DeviceUtils.isUsable(activity)) {
            null
        } else {
            val application = activity.application

            // Refreshed on every adapter build, before any LayerItem computes its checked flag.
            isPro = AppHelper.isPremium(application)
            cachedLayers = MapAppSpecificsProvider.get(ctx).getEnabledLayers()

            val groups = ArrayList<String>()
            val children = ArrayList<ArrayList<OverlayListItem>>()

            // The hosting activity must implement MapHost; the cast throws otherwise.
            layerToggler = (getActivity() as MapHost).getOverlayManager()
            val mapView = mapHost?.getMapView()
            val isOnline = mapView != null && !mapView.isBusy
            val dbLayerManager = DbLayerManager.getInstance(ctx)

            val viewMapsActivity = getActivity()
            // EPSG:3857 (Web Mercator) unless the current map layer uses another SRID
            val currentCRS = if (viewMapsActivity is MapHost && mapView != null) {
                (mapView.tiledMapLayer?.getSrid() ?: 3857)
            } else 3857

            // --------- 1. part: map layers
            val baseLayers = dbLayerManager.queryVisibleLayers(isOnline)
            // Only layers whose crs equals the current SRID are listed. Each group is appended
            // together with its child list, so groups[i] always matches children[i]. An empty
            // section is left out and later groups move up; for example, with no matching basic
            // layers the extended layers become group 0.
            val basicLayers = baseLayers.filter { it.crs == currentCRS }
            if (basicLayers.isNotEmpty()) {
                groups += ctx.getString(R.string.bb_basic_layer)
                children += ArrayList<OverlayListItem>(basicLayers.map { LayerItem(it, isLayerAllowed(it)) })
            }

            // --------- 2. part: extended layers
            val extendedLayers = dbLayerManager.queryVisibleLayers(isOnline, true)
            if (extendedLayers.isNotEmpty()) {
                val eLayers = extendedLayers.filter { it.crs == currentCRS }
                if (eLayers.isNotEmpty()) {
                    groups += ctx.getString(R.string.bb_extended_layers)
                    // Extended layer rows are never shown as checked.
                    children += ArrayList<OverlayListItem>(eLayers.map { LayerItem(it, false) })
                }
            }

            // --------- 3. part: overlays
            layerToggler?.allOverlays?.apply {
                if (isNotEmpty()) {
                    groups += ctx.getString(R.string.overlays)
                    // Overlays are not filtered by coordinate system.
                    children += ArrayList<OverlayListItem>(map { OverlayItem(it) })
                }
            }

            OverlayGroupAdapter(ctx, inflater, groups, children)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        tvEmpty.setText(R.string.msg_no_layers_available)
        return v!!
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = payload ?: return false
        val li = adapter.getChild(groupPosition, childPosition) as OverlayListItem
        val v = li.item

        // A LayerInfo goes to the host with this fragment's map view id, and the whole selection
        // is worked out again. A MapLayer has its visibility flipped through the overlay manager,
        // and only its own row is checked or unchecked.
        when (v) {
            is LayerInfo -> {
                mapHost?.apply {
                    isLayerVisible(v, mapViewId)
                }
                initContent()
            }
            is MapLayer -> {
                layerToggler?.apply {
                    setOverlayEnabled(v, !v.visible)
                }
                findOverlayPosition(v, config)
                // The row to update is read from config.index, which findOverlayPosition fills in
                // when it finds the overlay.
                listView.setItemChecked(config.index, v.visible)
            }
        }
        return true
    }

    /**
     * Enables the parent dialog's clear button only while at least one row is checked; does
     * nothing when the parent is another fragment type.
     */
    private fun notifyCheckedChanged() {
        parentFragment?.also {
            if (it is MapLayerToggleTabsDialogFragment) {
                val checkedCount = listView.checkedItemCount
                it.setClearEnabled(checkedCount > 0)
            }
        }
    }

    /**
     * Common row model for OverlayGroupAdapter: item holds either a LayerInfo or a MapLayer, and
     * the flags decide the row's indicator and icon.
     */
    abstract class OverlayListItem(val item: Any) {
        open fun isSelectable(): Boolean = true
        abstract fun getLabel(ctx: Context): String
        abstract fun isDisabled(): Boolean
        abstract fun isChecked(): Boolean
    }

    /**
     * Map layer wrapper
     */
    private class LayerItem(layerInfo: LayerInfo, private val checked: Boolean) :
        OverlayListItem(layerInfo) {
        /**
         * A layer without bulkDownload shows the close icon unless its row is checked.
         */
        private val disabled: Boolean = !layerInfo.bulkDownload

        override fun getLabel(ctx: Context): String {
            return (item as LayerInfo).label
        }

        override fun isDisabled(): Boolean {
            return disabled
        }

        override fun isChecked(): Boolean {
            return checked
        }
    }

    /**
     * Overlay (MapLayer) wrapper
     */
    private inner class OverlayItem(mapOverlay: MapLayer) : OverlayListItem(mapOverlay) {
        /**
         * None of these flags changes after construction, so overlay rows get the multiple-choice
         * indicator and no icon.
         */
        private var selectable = false
        private var hidden = false
        private var checked = false

        override fun isSelectable(): Boolean {
            return selectable
        }

        override fun getLabel(ctx: Context): String {
            // The title comes from the overlay manager; the label is empty when there is no
            // manager.
            return (layerToggler?.getOverlayTitle(ctx, item as MapLayer) ?: "")
        }

        override fun isDisabled(): Boolean {
            return hidden
        }

        override fun isChecked(): Boolean {
            return checked
        }
    }

    /**
     * Backs the list with parallel lists in which children[g] holds the rows under groups[g], so
     * both lists must have the same size.
     */
    class OverlayGroupAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val groups: ArrayList<String>,
        private val children: ArrayList<ArrayList<OverlayListItem>>
    ) : BaseExpandableListAdapter() {
        private var singleChoiceIndicator: Int = -1
        private var multipleChoiceIndicator: Int = -1

        /**
         * Resolves the theme's single- and multiple-choice indicator drawables once, reusing one
         * TypedValue; getChildView picks one of them for each row.
         */
        init {
            val tv = TypedValue()
            val r = context.theme
            r.resolveAttribute(android.R.attr.listChoiceIndicatorSingle, tv, true)
            singleChoiceIndicator = tv.resourceId

            r.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, tv, true)
            multipleChoiceIndicator = tv.resourceId
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return children[groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Child ids are the child positions, so children at the same index in different groups
            // share an id.
            return childPosition.toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val ret: View
            val holder: ExpandableLayersListAdapter.ViewHolderChild

            // A recycled row reuses the holder stored in the view's tag; a new row inflates the
            // layout and caches its three views there.
            if (null == convertView) {
                ret = inflater.inflate(R.layout.ll_l1_item, null)
                holder = ExpandableLayersListAdapter.ViewHolderChild()
                holder.layerLabelCTV = ret.findViewById(android.R.id.text1) as CheckedTextView
                holder.checkButton = ret.findViewById(R.id.check_btn) as ImageButton
                holder.iconLayerTypeIV = ret.findViewById(R.id.icon) as ImageView
                ret.tag = holder
            } else {
                ret = convertView
                holder = ret.tag as ExpandableLayersListAdapter.ViewHolderChild
            }

            val li = getChild(groupPosition, childPosition) as OverlayListItem
            holder.layerLabelCTV.text = li.getLabel(context)
            holder.layerLabelCTV.setCheckMarkDrawable(
                if (li.isSelectable()) singleChoiceIndicator else multipleChoiceIndicator)

            // The icon is shown for disabled or checked rows; checked wins, so a checked disabled
            // layer shows the check icon.
            val showIcon = li.isDisabled() || li.isChecked()
            holder.iconLayerTypeIV.visibility = if (showIcon) View.VISIBLE else View.GONE

            if (showIcon) {
                holder.iconLayerTypeIV.setImageResource(
                    if (li.isChecked())
                        R.drawable.ic_check_circle_outline_dark24
                    else
                        R.drawable.ic_close_circle_outline_dark24)
            }

            return ret
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return children[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val ret: View
            val holder: ExpandableLayersListAdapter.ViewHolderGroup
            if (null == convertView) {
                ret = inflater.inflate(R.layout.ll_list_item, null)
                holder = ExpandableLayersListAdapter.ViewHolderGroup()
                holder.textView = ret.findViewById(R.id.header) as TextView
                ret.tag = holder
            } else {
                ret = convertView
                holder = ret.tag as ExpandableLayersListAdapter.ViewHolderGroup
            }
            val str = getGroup(groupPosition).toString()
            holder.textView.text = str

            return ret
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }
}
