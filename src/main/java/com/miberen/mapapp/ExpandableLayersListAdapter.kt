/*
 * Builds the two-level list of map layers for an ExpandableListView: each group is a header string
 * and each group's children are layer objects. At construction, populate fills two parallel lists,
 * groups for headers and childLists for the child lists, from DbLayerManager queries and the
 * optional MapOverlayManager. The adapter's getters then read those lists by position. Row views
 * are reused: each row stores its view holder in its tag, so the findViewById lookups happen only
 * when a row is first inflated.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.manager.DbLayerManager

open class ExpandableLayersListAdapter(ctx: Context, private val mapView: TiledMapView,
                                       private val extraProvider: MapOverlayManager?,
                                       private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

    /**
     * Only the application context is kept; every string lookup and the DbLayerManager instance
     * use it, so the passed-in context is not held after construction.
     */
    private val appContext = ctx.applicationContext

    /**
     * Parallel to childLists: index i holds the header of the group whose children are at
     * childLists[i], so both lists must always be added to together.
     */
    private val groups = ArrayList<String>()

    /**
     * Each element is a List of children for one group, typed Any, so getChild and
     * getChildrenCount cast it to List<*>; a non-list element would fail with a
     * ClassCastException.
     */
    private val childLists = ArrayList<Any>()

    init {
        // Runs during construction, so an override of populate executes before a subclass's own
        // property initializers have run.
        populate()
    }

    /**
     * LayerInfo children use their toString, MapLayer children take their title from extraProvider
     * (asserted non-null), and any other child, including null, shows the fallback string.
     */
    private fun childLabel(groupPosition: Int, childPosition: Int): String {
        val obj = getChild(groupPosition, childPosition)
        return when (obj) {
            is DbLayerManager.LayerInfo -> obj.toString()
            is MapLayer -> extraProvider!!.getOverlayTitle(appContext, obj)
            else -> appContext.getString(AppResources2.StringRes.layerNameFallback)
        }
    }

    private fun showsIcon(groupPosition: Int, childPosition: Int): Boolean {
        return getChild(groupPosition, childPosition).let {
            // Only LayerInfo children whose bulkDownload flag is false get the layer-type icon;
            // MapLayer children never do.
            it is DbLayerManager.LayerInfo && !it.bulkDownload
        }
    }

    protected open fun populate() {
        val layerManager = DbLayerManager.getInstance(appContext)

        // True exactly when mapView.isBusy() returns false; the same flag is passed to both layer
        // queries.
        val onlyConnectedSources = !mapView.isBusy()
        val baseMapLayers = layerManager.queryBaseAndOverlayLayers(onlyConnectedSources)
        val userLayers = layerManager.queryUserOverlays()
        val extraOverlayLayers = extraProvider?.allOverlays

        // The base-layer group is always added, even with an empty list, so group 0 is always base
        // layers; the later groups are added only when non-empty, so their positions shift, e.g.
        // with no overlays the user layers become group 1.
        groups.add(appContext.getString(ResourceIds2.baseLayers))
        childLists.add(baseMapLayers)

        val overlayLayers = layerManager.queryVisibleLayers(onlyConnectedSources, true)
        if (overlayLayers.isNotEmpty()) {
            groups.add(appContext.getString(ResourceIds2.overlays))
            childLists.add(overlayLayers)
        }

        if (userLayers.isNotEmpty()) {
            groups.add(appContext.getString(ResourceIds2.userLayers))
            childLists.add(userLayers)
        }

        // The safe call yields null when there is no provider, and null == true is false, so the
        // group is skipped.
        if (extraOverlayLayers?.isNotEmpty() == true) {
            groups.add(appContext.getString(ResourceIds2.extraOverlays))
            childLists.add(extraOverlayLayers)
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller's changes show up in getChild and
     * getChildrenCount.
     */
    fun getChildLists(): ArrayList<Any> = childLists

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        val children = childLists[groupPosition] as List<*>
        return children[childPosition]
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup): View {
        val vh: ViewHolderChild
        val v: View
        if (convertView == null) {
            // The new view stores its holder in its tag, which the else branch reads back when the
            // list hands the row in again as convertView.
            v = inflater.inflate(ResourceIdTable.layerListChild, null)!!
            vh = ViewHolderChild()
            vh.layerLabelCTV = v.findViewById(android.R.id.text1)
            vh.checkButton = v.findViewById(ResourceIds.layerCheckButton)
            vh.iconLayerTypeIV = v.findViewById(ResourceIds.iconLayerType)
            v.tag = vh
        } else {
            v = convertView
            vh = v.tag as ViewHolderChild
        }

        vh.layerLabelCTV.text = childLabel(groupPosition, childPosition)
        // GONE rather than INVISIBLE, so rows without the icon give up its space.
        vh.iconLayerTypeIV.visibility = if (showsIcon(groupPosition, childPosition)) View.VISIBLE else View.GONE

        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return (childLists[groupPosition] as List<*>).size
    }

    override fun getGroup(groupPosition: Int) = groups[groupPosition]

    override fun getGroupCount() = groups.size

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val vh: ViewHolderGroup
        val v: View
        if (convertView == null) {
            // Passing parent with attachToRoot false lets the row take layout params from the
            // parent without being added to it.
            v = inflater.inflate(ResourceIdTable.layerListGroup, parent,
                    false)!!
            vh = ViewHolderGroup()
            vh.textView = v.findViewById(ResourceIds.groupLabel)
            v.tag = vh
        } else {
            v = convertView
            vh = v.tag as ViewHolderGroup
        }
        vh.textView.text = getGroup(groupPosition).toString()
        return v
    }

    /**
     * Ids are plain positions, so they repeat across groups: child 2 of group 0 and child 2 of
     * group 1 both get id 2.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    /**
     * The view holder for the child rows.
     */
    class ViewHolderChild {
        /**
         * Bound at inflation; getChildView sets text on this view but never its checked state.
         */
        lateinit var layerLabelCTV: CheckedTextView
        lateinit var checkButton: ImageButton
        lateinit var iconLayerTypeIV: ImageView
    }

    class ViewHolderGroup {
        lateinit var textView: TextView
    }

 }
