/*
 * Shows map layers in an expandable list with up to two groups and passes a tapped layer to the
 * hosting CompareMapsActivity. The mode argument decides which map-view layer is hidden, which one
 * is checked, and which activity method a click calls. onResume builds the adapter off the main
 * thread through createAdapter, then expands every group and checks the current layer through
 * findFlatPosition. onPause cancels that work.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.ExpandableListBaseFragment.GroupedItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.DeviceUtils
import app.util.NetworkUtils

/**
 * Shows a list of map-layer.
 *
 */
class LayerListFragment3 : Fragment() {

    /**
     * Read from the "mode" argument; values other than 0 and 1 still load the list, but child
     * clicks call no activity method.
     */
    private var mode: Int = 0
    private lateinit var progressView: View
    private lateinit var listView: ExpandableListView
    private var loadJob: Job? = null

    /**
     * Runs two layer queries and filters out hiddenLayerId; in mode 1 only layers whose crs equals
     * the base layer's SRID are kept.
     */
    private fun createAdapter(ctx: Context, inflater: LayoutInflater, hiddenLayerId: Long): LayerExpandableAdapter {
        val lm = (DbLayerManager.getInstance(ctx) as DbLayerManager)

        val useAltIcons = NetworkUtils.isNetworkAvailable(ctx)

        val groupNames = ArrayList<String>()
        val groupItems = ArrayList<Collection<DbLayerManager.LayerInfo>>()

        val activity = activity as CompareMapsActivity
        val mapView = activity.getMapView()
        val tiledMapLayer = mapView.tiledMapLayer
        // Falls back to the fixed 3857 when there is no tiled map layer, so the mode 1 filter
        // still has a value to compare against.
        val baseLayerSRID = if (null != tiledMapLayer) {
            tiledMapLayer.getSrid()
        } else {
            3857
        }

        var layers: List<DbLayerManager.LayerInfo> = lm.queryBaseAndOverlayLayers(useAltIcons, false)
        if (mode == 1) {
            layers = layers.filter { li -> li.crs == baseLayerSRID }
        }
        // Emptiness is tested before the hidden layer is removed, so a group holding only that
        // layer is still added, with no children.
        if (layers.isNotEmpty()) {
            groupNames.add(getString(R.string.internal_layers))
            groupItems.add(layers.filter { it.layerId != hiddenLayerId })
        }

        layers = lm.queryBaseAndOverlayLayers(useAltIcons, true)
        if (mode == 1) {
            layers = layers.filter { li -> li.crs == baseLayerSRID }
        }

        if (layers.isNotEmpty()) {
            groupNames.add(getString(R.string.public_layers))
            groupItems.add(layers.filter { it.layerId != hiddenLayerId })
        }
        return LayerExpandableAdapter(ctx, inflater, GroupedItems(
            groupNames,
            groupItems
        ), true)
    }

    /**
     * Returns the "flat" position in the list for the provided layer-id.
     */
    private fun findFlatPosition(adapter: LayerExpandableAdapter, layerId: Long?): Int {
        // -1 means not found, which also happens when the layer is in a collapsed group.
        if (layerId == null) {
            return -1
        }
        // Each group header takes one flat slot before its children: with group 0 holding three
        // expanded children, these are at 1 to 3, group 1's header at 4, and its first child at 5.
        var pos = 0
        val groupCount = adapter.groupCount
        for (g in 0 until groupCount) {
            pos++
            if (listView.isGroupExpanded(g)) {
                val childCount = adapter.getChildrenCount(g)
                for (c in 0 until childCount) {
                    val currItem = adapter.getChild(g, c)
                    if (currItem.layerId == layerId) {
                        return pos
                    }
                    pos++
                }
            }
        }
        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mode = it.getInt("mode", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_expandable, container, false)
        val listView = v.findViewById<ExpandableListView>(android.R.id.list)
        // Single choice mode lets setItemChecked highlight exactly one row.
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView.setEmptyView(v.findViewById(android.R.id.empty))
        this.listView = listView
        progressView = v.findViewById(R.id.pb_progress)

        return v
    }

    override fun onResume() {
        super.onResume()

        // Cancels a load left from an earlier resume, so only one coroutine installs an adapter.
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val mapView = (activity as CompareMapsActivity).getMapView()

            /*
             * get the currently set layer id first, so we can check if it is anywhere in the list.
             * If that's the case, it will be hidden.
             */
            var hiddenLayerId = -1L
            val hiddenLayer = if (mode == 0) {
                mapView.tiledOverlay
            } else {
                mapView.tiledMapLayer
            }
            hiddenLayer?.also {
                hiddenLayerId = it.layerId
            }

            val ctx = requireContext()
            // Null when the activity is not usable, which skips all UI setup below.
            val adapter = withContext(Dispatchers.Default) {
                val inflater = LayoutInflater.from(ctx)
                if (DeviceUtils.isUsable(activity)) {
                    createAdapter(ctx, inflater, hiddenLayerId)
                } else null
            }

            val act = activity
            // The activity is checked again after the background work; if any test fails, the
            // progress view stays visible.
            if (null != act && adapter != null && !adapter.isEmpty && DeviceUtils.isUsable(act)) {

                progressView.visibility = View.GONE

                listView.setAdapter(adapter)
                val groupCount = adapter.groupCount
                // Groups must be expanded before findFlatPosition runs, because it counts only
                // children of expanded groups.
                for (i in 0 until groupCount) {
                    listView.expandGroup(i)
                }

                // This is the opposite layer from the one hidden above.
                val currLayer = if (mode == 0) mapView.tiledMapLayer else mapView.tiledOverlay
                val currLayerId = currLayer?.layerId ?: -1L

                if (currLayerId != -1L) {
                    val currFlatPos = findFlatPosition(adapter, currLayerId)
                    if (currFlatPos != -1) {
                        listView.setItemChecked(currFlatPos, true)
                    }
                }

                // Returns true to mark the click as handled, and re-checks the tapped row after
                // the activity switches layers.
                listView.setOnChildClickListener { _, _, groupPos, childPos, _ ->
                    val li = adapter.getChild(groupPos, childPos)
                    when (mode) {
                        0 -> (getActivity() as CompareMapsActivity).showBaseLayer(li)
                        1 -> (getActivity() as CompareMapsActivity).showCompareLayer(li)
                    }
                    val checkedFlatPos = findFlatPosition(adapter, li.layerId)
                    listView.setItemChecked(checkedFlatPos, true)
                    true
                }
            }
        }
    }

    override fun onPause() {
        // Keeps the coroutine from touching views after the fragment is paused.
        loadJob?.cancel()
        loadJob = null
        super.onPause()
    }

    companion object
}
