/*
 * Shows the registered map layers in a list, lets the hosting activity react when one is tapped,
 * and filters the list by a FilterConfig. FilterConfig turns three boolean flags into a selection
 * string and its arguments for the layer query. It also survives recreation through the
 * saved-state Bundle and survives destruction through the activity's private preferences.
 * loadLayers runs the query on the IO dispatcher and then installs a fresh LayerAdapter on the
 * main thread. Given a layer id, it instead refreshes that one row in the current adapter. The
 * adapter highlights the row whose id matches selectedLayerId.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.manager.DbLayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.TextHelper
import app.util.AppLog
import app.util.setStringOrHide

/**
 * Fragment that presents a list of all registered tiled map layers
 *
 */
class ManageLayersListFragment : Fragment() {

    /**
     * The hosting activity must implement this; onAttach enforces it and onDetach swaps in a
     * no-op.
     */
    interface ManageLayersCallbacks {
        fun onLayerSelected(layerId: Long)
    }

    /**
     * Holds the three filter flags; a set flag narrows the list, so all false means no filter.
     */
    class FilterConfig() : Parcelable {

        var overlays = false
        var hidden = false
        var builtin = false
        /**
         * Filled only as a side effect of buildSelection, which must run before
         * buildSelectionArgs.
         */
        private var filterArgs: ArrayList<String>? = null

        /**
         * Joins one clause per set flag with " AND " and pushes each argument in the same order.
         * For example, overlays and builtin give "overlay=? AND user_defined=?" with ["0","1"].
         * With no flag set it returns null and leaves filterArgs untouched.
         */
        fun buildSelection(): String? =
            if (overlays || hidden || builtin) {
                filterArgs = arrayListOf()
                val sel = StringBuilder()
                if (overlays) {
                    sel.append("overlay=?")
                    filterArgs!!.add("0")
                }
                if (hidden) {
                    if (sel.isNotEmpty()) sel.append(" AND ")
                    sel.append("hidden=?")
                    filterArgs!!.add("0")
                }
                if (builtin) {
                    if (sel.isNotEmpty()) sel.append(" AND ")
                    sel.append("user_defined=?")
                    filterArgs!!.add("1")
                }

                sel.toString()

            } else null

        /**
         * Returns null when buildSelection has never filled the list or filled it with nothing;
         * otherwise returns the arguments in clause order.
         */
        fun buildSelectionArgs(): Array<String>? =
            if (filterArgs != null && filterArgs?.isEmpty() == true) null
            else filterArgs?.toTypedArray()

        /**
         * Joins the short label of each set flag with "/" in overlays, hidden, builtin order, then
         * prefixes the filter label. With no flag set it returns the "all" string. ctx must be
         * non-null on both paths.
         */
        fun describe(ctx: Context?): String = if (hasFilter()) {
            val sb = StringBuilder()
            if (overlays) {
                if (sb.isNotEmpty()) sb.append("/")
                sb.append(ctx!!.getString(R.string.overlays_short))
            }
            if (hidden) {
                if (sb.isNotEmpty()) sb.append("/")
                sb.append(ctx!!.getString(R.string.hidden_short))
            }
            if (builtin) {
                if (sb.isNotEmpty()) sb.append("/")
                sb.append(ctx!!.getString(R.string.builtin_layer))
            }

            if (sb.isNotEmpty()) sb.insert(0, TextHelper.getStringWithSuffix(ctx, R.string.filter, ": "))
            sb.toString()
        } else ctx!!.getString(R.string.all)

        /**
         * Calls buildSelection, so it also rebuilds filterArgs as a side effect.
         */
        fun hasFilter(): Boolean = buildSelection() != null

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<FilterConfig> = object : Parcelable.Creator<FilterConfig> {
                override fun createFromParcel(`in`: Parcel): FilterConfig {
                    return FilterConfig(`in`)
                }

                override fun newArray(size: Int): Array<FilterConfig?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * A null input gives null; a missing key leaves that flag false. Keys must match those
             * written by toJson.
             */
            @Throws(JSONException::class)
            fun fromJson(json: String?): FilterConfig? {
                if (json == null) return null

                val root = JSONObject(json)
                val fc = FilterConfig()
                if (root.has("filteroverlays")) fc.overlays = root.getBoolean("filteroverlays")
                if (root.has("filterhiddenlayers")) fc.hidden = root.getBoolean("filterhiddenlayers")
                if (root.has("filterBuiltinLayers")) fc.builtin = root.getBoolean("filterBuiltinLayers")
                return fc
            }
        }

        @Throws(JSONException::class)
        fun toJson(): String {
            val root = JSONObject()
            root.put("filteroverlays", overlays)
            root.put("filterhiddenlayers", hidden)
            root.put("filterBuiltinLayers", builtin)
            return root.toString()
        }

        /**
         * Writes three ints in the order overlays, hidden, builtin; the parcel constructor must
         * read them back in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (overlays) 1 else 0)
            dest.writeInt(if (hidden) 1 else 0)
            dest.writeInt(if (builtin) 1 else 0)
        }

        private constructor(parcel: Parcel) : this() {
            // Any positive value reads as true.
            overlays = parcel.readInt() > 0
            hidden = parcel.readInt() > 0
            builtin = parcel.readInt() > 0
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    private var filterConfig: FilterConfig? = null

    /**
     * Replacing the filter triggers a full reload, so the views from onViewCreated must already
     * exist.
     */
    fun setFilterConfig(filterConfig: FilterConfig) {
        this.filterConfig = filterConfig
        loadLayers()
    }

    fun getFilterConfig() = filterConfig

    private lateinit var filterTV: TextView

    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Assigned in onViewCreated.
     */
    internal lateinit var layerManager: DbLayerManager

    private var callbacks: ManageLayersCallbacks = NO_OP_CALLBACKS

    /**
     * Id of the highlighted row; -1 means none is selected.
     */
    private var selectedLayerId = -1L

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * With the default -1, loads the whole list with the current filter. With a layer id,
     * refreshes only that layer's row.
     */
    fun loadLayers(layerId: Long = -1L) {
        // Returns without doing anything while the fragment has no context.
        val ctx = context ?: return

        if (layerId == -1L) {
            val selection = filterConfig?.buildSelection()
            val args = filterConfig?.buildSelectionArgs()

            // The query runs off the main thread; the adapter and empty-view updates after it run
            // on the Main dispatcher of scope.
            scope.launch {
                val layers = withContext(
                    Dispatchers.IO,
                    SearchLayers(
                        this@ManageLayersListFragment,
                        selection, args,
                        "user_defined ASC, _id ASC"
                    )
                )

                // Each full load replaces the adapter, so row positions cached by the previous
                // adapter are discarded.
                recyclerView.adapter = LayerAdapter(ctx, layers) {
                    // The id is stored before the callback runs so the next bind of that row draws
                    // it highlighted.
                    selectedLayerId = it.layerId
                    callbacks.onLayerSelected(it.layerId)
                    (recyclerView.adapter as LayerAdapter?)?.apply {
                        val idx = getPosition(layerId)
                        if (idx != RecyclerView.NO_POSITION) notifyItemChanged(idx)
                        else notifyDataSetChanged()
                    }
                }
                tvEmpty.visibility = if (layers.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        } else {
            scope.launch {
                // Runs RemoveLayer for this id on IO. A null result leaves the list as it is.
                val layer = withContext(Dispatchers.IO, RemoveLayer(this@ManageLayersListFragment, layerId))

                if (layer != null) {
                    (recyclerView.adapter as LayerAdapter?)?.apply {
                        // updateLayer does nothing if the layer is not in the list or its row has
                        // not been bound yet.
                        updateLayer(layer)
                    }
                }
            }
        }
    }

    private fun reloadAfterSelect(layerId: Long) {
        // Clears the highlight first, so the row refreshed by loadLayers is drawn unselected.
        selectedLayerId = -1L
        loadLayers(layerId)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is ManageLayersCallbacks) {
            callbacks = activity
        } else {
            // Attaching to an activity without the callbacks fails immediately.
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_manage_layers_list, container, false)
    }

    override fun onDestroy() {
        // Saves a filter with any flag set to the activity's preferences and deletes the stored
        // key when no flag is set. With no FilterConfig at all, the preferences are left
        // unchanged.
        filterConfig?.also { fc ->
            if (fc.hasFilter()) {
                try {
                    val prefs = requireActivity().getPreferences(Activity.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString(KEY_FILTER, fc.toJson())
                    editor.apply()
                } catch (e: JSONException) {
                    // A serialisation failure is only logged, so the previously stored filter
                    // stays in place.
                    AppLog.logErrorTagged(e)
                }
            } else {
                requireActivity().getPreferences(Activity.MODE_PRIVATE).edit().remove(KEY_FILTER).apply()
            }
        }

        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Later clicks then go to the no-op instead of a detached activity.
        callbacks = NO_OP_CALLBACKS
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume so changes made elsewhere, such as in a layer's detail screen,
        // show up.
        loadLayers()

        if (selectedLayerId != -1L) {
            // Copied because reloadAfterSelect resets selectedLayerId before the posted action
            // finishes its work.
            val copy = selectedLayerId
            // The 300 ms delay lets the full reload launched just above usually finish first.
            // updateLayer acts on whichever adapter is installed when the action runs.
            recyclerView.postDelayed({
                reloadAfterSelect(copy)
            }, 300)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        filterConfig?.also {
            // Read back under the same "filter" key in onViewCreated.
            outState.putParcelable("filter", it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()

        filterTV = view.findViewById(R.id.label_small)
        tvEmpty = view.findViewById(R.id.empty)

        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        val divider = DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(divider)

        // The saved-state filter takes priority; the preferences copy is read only when there is
        // none.
        if (savedInstanceState != null && savedInstanceState.containsKey("filter")) {
            filterConfig = savedInstanceState.getParcelable<Parcelable>("filter") as FilterConfig
        }
        if (filterConfig == null) {
            val prefs = activity?.getPreferences(Activity.MODE_PRIVATE)
            prefs?.also {
                if (it.contains(KEY_FILTER)) {
                    try {
                        // Invalid JSON is logged and leaves filterConfig null, which means an
                        // unfiltered list.
                        filterConfig = FilterConfig.fromJson(it.getString(KEY_FILTER, null))
                    } catch (e: JSONException) {
                        AppLog.logErrorTagged(e)
                    }
                }
            }
        }

        filterConfig?.also {
            // When filterConfig is null, filterTV keeps its visibility from the layout.
            filterTV.visibility = if (it.hasFilter()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            filterTV.text = it.describe(activity)
        }

        // Set after the views; onResume's loadLayers runs after this.
        layerManager = DbLayerManager.getInstance(ctx)
    }

    private class LayerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tv_name)
        /**
         * Shows the layer description, not a thumbnail.
         */
        val thumbView: TextView = view.findViewById(R.id.tv_desc)
        val statusView: TextView = view.findViewById(R.id.tv_status)
        val typeView: TextView = view.findViewById(R.id.tv_type)
    }

    private inner class LayerAdapter(
        private val ctx: Context, private val mapLayers: ArrayList<DbLayerManager.LayerInfo>,
        private val clickCB: (DbLayerManager.LayerInfo) -> Unit
    ) : RecyclerView.Adapter<LayerViewHolder>() {

        private val inflater: LayoutInflater
        private val placeholderIcon: Drawable?
        private val defaultBackground: Int
        private val selectedBackground: Int
        private val defaultTextColor: Int
        private val selectedTextColor: Int
        /**
         * Maps layer id to the last adapter position it was bound at; only bindLayer fills it.
         */
        private val positionCache = hashMapOf<Long, Int?>()

        init {
            this.inflater = LayoutInflater.from(ctx)
            placeholderIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_layers_18dp_blk)
            defaultBackground = ContextCompat.getColor(ctx, R.color.item_bg)
            selectedBackground = ContextCompat.getColor(ctx, R.color.item_bg_highlighted)
            defaultTextColor = ContextCompat.getColor(ctx, R.color.item_txt)
            selectedTextColor = ContextCompat.getColor(ctx, R.color.item_txt_hi)
        }

        /**
         * Linear scan of the backing list; returns NO_POSITION if the id is absent.
         */
        private fun indexOfLayer(layerId: Long): Int {
            mapLayers.forEachIndexed { idx, layer ->
                if (layer.layerId == layerId) return idx
            }
            return RecyclerView.NO_POSITION
        }

        /**
         * Returns NO_POSITION for layers whose rows have never been bound, even when they are in
         * the list.
         */
        fun getPosition(layerId: Long): Int {
            return if (positionCache.containsKey(layerId)) positionCache[layerId] ?: RecyclerView.NO_POSITION
            else RecyclerView.NO_POSITION
        }

        override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
            bindLayer(holder, position)
        }

        fun bindLayer(holder: LayerViewHolder, position: Int) {
            val layer = mapLayers[position]
            // Records the bind position so getPosition and updateLayer can find this row later.
            positionCache[layer.layerId] = position

            val selected = selectedLayerId == layer.layerId
            val tCol = if (selected) {
                selectedTextColor
            } else {
                defaultTextColor
            }

            holder.nameView.text = layer.label
            holder.nameView.setTextColor(tCol)

            // Favourites get the layers icon on the left; other rows have their compound drawables
            // cleared, since recycled views may still carry the icon.
            if (layer.favorite) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(placeholderIcon, null, null, null)
                holder.nameView.compoundDrawablePadding =
                    ctx.resources.getDimensionPixelSize(R.dimen.d_padding_medium)
            } else {
                holder.nameView.setCompoundDrawables(null, null, null, null)
            }
            // setStringOrHide receives the description, which may be absent.
            holder.thumbView.setStringOrHide(layer.desc)

            holder.thumbView.setTextColor(tCol)

            val type = when (layer.overlayType) {
                TiledMapLayer.LayerType.BaseLayer -> ctx.getString(R.string.base_layer)
                TiledMapLayer.LayerType.Overlay -> ctx.getString(R.string.overlay)
                // A layer of both types shows both labels joined by " & ".
                TiledMapLayer.LayerType.BaseLayerAndOverlay -> "${ctx.getString(R.string.base_layer)} & ${ctx.getString(R.string.overlay)}"
            }
            holder.typeView.text = type
            holder.typeView.setTextColor(tCol)

            val userDefined = layer.userDefined
            // The status text depends only on userDefined: true shows the predefined string and
            // false shows the builtin-layer string.
            holder.statusView.setText(if (userDefined) R.string.predefined else R.string.builtin_layer)
            holder.statusView.setTextColor(tCol)

            val bgCol = if (selected) {
                selectedBackground
            } else {
                defaultBackground
            }
            holder.itemView.setBackgroundColor(bgCol)
            // The listener captures this bind's layer, so a rebind after updateLayer reports the
            // new LayerInfo.
            holder.itemView.setOnClickListener { clickCB(layer) }
        }

        override fun getItemCount(): Int {
            return mapLayers.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            val view = inflater.inflate(R.layout.item_manage_layers_list, parent, false)
            return LayerViewHolder(view)
        }

        fun updateLayer(layerInfo: DbLayerManager.LayerInfo) {
            val layerIdx = indexOfLayer(layerInfo.layerId)
            val viewIdx = getPosition(layerInfo.layerId)
            // Both indices are required: the list index to replace the data and the cached
            // position to redraw it.
            if (layerIdx != RecyclerView.NO_POSITION && viewIdx != RecyclerView.NO_POSITION) {
                mapLayers[layerIdx] = layerInfo
                notifyItemChanged(viewIdx)
            }
        }
    }

    companion object {

        /**
         * Preferences key for the persisted filter JSON.
         */
        private const val KEY_FILTER = "mglrs_fc"

        /**
         * Default callbacks before attach and after detach, so clicks never reach a null or stale
         * activity.
         */
        private val NO_OP_CALLBACKS = object : ManageLayersCallbacks {
            override fun onLayerSelected(layerId: Long) { /* NO-OP */
            }
        }
    }
}
