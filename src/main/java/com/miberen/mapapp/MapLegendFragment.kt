/*
 * Shows a legend for the map's current tiled layer and lets the user open a configuration panel
 * for a legend item. updateBottomBar shows the map-centre coordinates and starts launchLegendLoad.
 * That load fetches the layer's overlay legends on the IO dispatcher, turns them into
 * LegendGroup/LegendEntry rows and hands them to a fresh ExpandableListAdapter. A child tap goes
 * through onChildClick to handleLegendEntry, which either opens a URL or builds a LegendPanel and
 * slides the ViewSwitcher to its second child. While that panel is shown, onRouteChanged forwards
 * change notifications to it, and the panel reloads its item and calls updateBottomBar again. The
 * view fields are lateinit, so onCreateView must run before updateBottomBar, updateGroupExpansion
 * or any change callback.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.RouteChangeListener as EntityChangeListener
import com.miberen.mapapp.RouteChangeListener.RouteType as EntityType
import com.miberen.mapapp.LayerMenuItem as MapLegend
import com.miberen.mapapp.ScreenTileMapView2 as MapView
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.ui.MapLegendView
import com.miberen.mapapp.ui.ViewStyler
import com.miberen.mapapp.view.WideSeekbar
import com.miberen.mapapp.R.id as Ids
import com.miberen.mapapp.R.string as Texts
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.dialogs.TrackOptionsDialog
import app.dialogs.CoordinateFormatDialogFragment
import app.dialogs.EnterNameDialogFragment
import app.geo.features.FeatureCollection as GDFeatureCollection
import app.geo.features.GdObjectUtils
import app.geo.features.Overlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.map.layers.WayPointOverlay
import com.miberen.mapapp.R.anim as Anims
import com.miberen.mapapp.R.string as Strings
import app.route.RouteInfo
import app.util.AppLog
import app.util.DialogHelper
import app.util.HtmlHelper
import app.util.Measure
import app.util.UnitFormatter
import app.util.setStringOrHide
import app.util.setTextOrHide
import kotlin.math.max
import kotlin.math.min

/**
 * A [Fragment] that shows the map's legend.
 */
class MapLegendFragment : Fragment(), ExpandableListView.OnChildClickListener, EntityChangeListener {

    /**
     * Replaced by a new adapter on every legend load; onChildClick reports taps as unhandled while
     * it is still null.
     */
    private var adapter: ExpandableListAdapter? = null
    private lateinit var listView: ExpandableListView
    private lateinit var configListContainer: View
    private lateinit var configPanelRoot: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var ivConfigBack: ImageView
    private lateinit var tvConfigTitle: TextView
    private lateinit var bottomContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var progressContainer: View

    /**
     * Panel shown in the ViewSwitcher's second child. It is replaced on every ITEM tap and becomes
     * null when no panel type matches the entry's model; onRouteChanged forwards changes only to
     * this panel.
     */
    private var currentPanel: LegendPanel? = null

    /**
     * True if the first group of the legend was collapsed when last checked.
     */
    private var firstGroupCollapsed = false

    /**
     * The repositories are created lazily from the application context, so the first access needs
     * the fragment attached (requireContext throws otherwise); later accesses reuse the same
     * instance.
     */
    private val waypointDb: WayPointRepository by lazy {
        WayPointRepository.getOrCreate(requireContext().applicationContext)
    }

    private val trackDb: TrackDatabase by lazy {
        TrackDatabase.getOrCreate(requireContext().applicationContext)
    }

    private val routeDb: RouteDatabase by lazy {
        RouteDatabase.getOrCreate(requireContext().applicationContext)
    }

    private val layerManager: DbLayerManager by lazy {
        DbLayerManager.getOrCreate(requireContext().applicationContext)
    }

    /**
     * One Measure instance shared by the track and route panels when formatting distances.
     */
    private val distanceFormatter = Measure()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated root is styled and its children looked up once here; every lateinit view
        // field of the fragment is assigned inside this block.
        return inflater.inflate(R.layout.fragment_map_legend, container, false).also {
            ViewStyler.applyStyle(requireContext(), it)

            configListContainer = it.findViewById(R.id.config_list_container)
            // Consume all touch events on this view
            it.findViewById<View>(R.id.config_container).setOnTouchListener { _, _ -> true }

            viewSwitcher = it.findViewById(R.id.vs_small)
            listView = it.findViewById(R.id.lv_small)
            // Keeping row children unfocusable lets a tap land on the row itself so the
            // child-click listener fires; single choice mode marks the tapped row as checked.
            listView.itemsCanFocus = false
            listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
            progressContainer = it.findViewById(R.id.container_f)
            configPanelRoot = it.findViewById(R.id.config_panel_root)
            statusText = it.findViewById(R.id.status_text)
            ivConfigBack = it.findViewById(R.id.iv_small_back)
            tvConfigTitle = it.findViewById(R.id.tv_small_title)

            bottomContainer = it.findViewById(R.id.bottom_container)
            tvCoords = it.findViewById(R.id.tv_small_coords)

            // Goes back from the config panel to the legend list
            val listener = View.OnClickListener { _ ->
                viewSwitcher.setInAnimation(activity, Anims.panel_back_in)
                viewSwitcher.setOutAnimation(activity, Anims.panel_back_out)
                // Child 0 is the legend list and child 1 the config panel; the back animations are
                // set just before switching, so the return slides the opposite way to the one in
                // handleLegendEntry.
                viewSwitcher.displayedChild = 0
            }
            ivConfigBack.setOnClickListener(listener)
            tvConfigTitle.setOnClickListener(listener)
        }
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // Taps that arrive before the first legend load has installed an adapter are reported as
        // unhandled.
        val listAdapter = adapter ?: return false
        val legendEntry = listAdapter.getChild(groupPosition, childPosition)
        return handleLegendEntry(legendEntry)
    }

    override fun onRouteChanged(type: EntityType, ids: LongArray) {
        val panel = currentPanel ?: return
        // Changes are forwarded only while the config panel (child 1) is on screen, and only the
        // first id is passed, so a batch notification reaches the panel for that one id at most.
        if (viewSwitcher.displayedChild == 1 && ids.isNotEmpty()) {
            panel.onItemChanged(type, ids.first())
        }
    }

    /**
     * Deletions are accepted and ignored, so an open panel is left as it is.
     */
    override fun onRoutesDeleted(type: EntityType, ids: LongArray) = Unit


    /**
     * Remembers whether the first group is currently collapsed.
     */
    fun updateGroupExpansion() {
        // The state is recorded only while the list is showing; with the panel showing, the last
        // recorded value stays. launchLegendLoad reads the flag and expands group 0 only when it
        // is false.
        if (viewSwitcher.displayedChild == 0) {
            val listAdapter = listView.expandableListAdapter
            if (listAdapter != null && listAdapter.groupCount > 0) {
                firstGroupCollapsed = !listView.isGroupExpanded(0)
            }
        }
    }

    fun updateBottomBar() {
        // Returns quietly when detached; the activity must be a TileMapActivity and its map view a
        // ScreenTileMapView2, or the casts throw.
        val ctx = context ?: return
        val mapAct = activity as TileMapActivity
        val mapView = mapAct.getMapView() as ScreenTileMapView2

        bottomContainer.visibility = View.VISIBLE
        val coordFormatter = CoordinateFormatFactory.getFormatter(ctx)
        // The centre is read once here and captured by the click listener, so the dialog gets the
        // centre as of this call, not where the map has moved since.
        val point = mapView.getMapCenter()
        tvCoords.text = coordFormatter.formatCoordinatesWithContext(ctx, point.latitude, point.longitude, ", ")
        bottomContainer.setOnClickListener {
            val dlg = CoordinateFormatDialogFragment()
            Bundle().apply {
                putParcelable("gpoint", point)
                dlg.arguments = this
            }
            DialogHelper.showDialogSafely(mapAct, dlg)
        }

        // The progress view stays visible until the coroutine in launchLegendLoad has installed
        // the new adapter.
        progressContainer.visibility = View.VISIBLE
        launchLegendLoad(mapAct)
    }

    private fun launchLegendLoad(mapAct: TileMapActivity) {
        val mapView = mapAct.getMapView()
        val ctx = context ?: return
        val act = activity ?: return

        // Runs on the main dispatcher so the list and views can be touched directly; only
        // getOverlayTiles is moved to the IO dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            // At most one group is added here, for the active tiled layer; with no tiled layer the
            // list stays empty and no group is expanded.
            val legendGroups = ArrayList<LegendGroup>()
            val tiledMapLayer = mapView.getTiledMapLayer()
            if (tiledMapLayer != null) {
                val mapLegends = withContext(Dispatchers.IO) { tiledMapLayer.getOverlayTiles(ctx) }
                buildLegendGroup(legendGroups, tiledMapLayer, tiledMapLayer.getLabel(ctx), mapLegends)
            }
            // Each load builds a new adapter, so boundLayers and layerInfoCache start empty and
            // the layer controls are bound afresh.
            val listAdapter = ExpandableListAdapter(ctx, mapView, act.layoutInflater, legendGroups)
            adapter = listAdapter
            listView.setAdapter(listAdapter)
            listView.setOnChildClickListener(this@MapLegendFragment)
            // Group 0 is expanded unless updateGroupExpansion last saw it collapsed; the flag
            // starts false, so the first load expands it.
            if (legendGroups.isNotEmpty() && !firstGroupCollapsed) {
                listView.expandGroup(0)
            }
            progressContainer.visibility = View.GONE
        }
    }

    /**
     * Handle menu entries.
     *
     * @param legendEntry The legend entry.
     * @return true, if this entry was handled, false otherwise.
     */
    private fun handleLegendEntry(legendEntry: LegendEntry): Boolean {
        // Returns false only for a LAYER entry without a legend. Every other case, including an
        // ITEM with no matching panel or a link with a blank URL, counts as handled.
        return when (legendEntry.type) {
            LegendEntry.EntryType.ITEM -> {
                // When createConfigPanel returns null, currentPanel becomes null, the block below
                // is skipped and the switcher stays on the list.
                currentPanel = createConfigPanel(legendEntry)
                currentPanel?.also { panel ->
                    val panelRoot = configPanelRoot
                    // The previous panel's views are dropped before the new one is added, so the
                    // root holds one panel at a time.
                    panelRoot.removeAllViews()
                    tvConfigTitle.setText(panel.titleRes)
                    val act = requireActivity()
                    val view = panel.createView(act, act.layoutInflater, panelRoot)
                    panelRoot.addView(view)


                    viewSwitcher.setInAnimation(activity, Anims.panel_in)
                    viewSwitcher.setOutAnimation(activity, Anims.panel_out)
                    viewSwitcher.displayedChild = 1
                }
                true
            }

            LegendEntry.EntryType.LAYER -> {
                val lme = legendEntry.legend ?: return false
                when (lme) {
                    is MapLegend.LinkMenuItem -> {
                        // A LinkMenuItem URL is opened only when non-blank, while a TextMenuItem's
                        // subtitle is opened as a URL whenever it is non-null.
                        if (!lme.getUrl().isBlank()) {
                            openUrl(lme.getUrl())
                        }
                    }

                    is MapLegend.TextMenuItem -> {
                        val url = lme.getSubtitle()
                        if (url != null) {
                            openUrl(url)
                        }
                    }

                    else -> {}
                }

                true
            }
        }
    }

    /**
     * Closes the activity's right-hand drawer; called right after starting goto navigation or
     * route guidance.
     */
    private fun closeDrawer() {
        val mapAct = activity as TileMapActivity
        mapAct.getDrawerLayout().closeDrawer(Gravity.RIGHT)
    }

    private fun openUrl(descUrl: String) {
        // Any failure to start a viewer, for example when no app handles the URI, is logged and
        // shown as a short toast with the URL instead of propagating.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(descUrl)))
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            Toast.makeText(context, getString(R.string.error_opening_url, descUrl), Toast.LENGTH_SHORT).show()
        }
    }

    private fun createConfigPanel(legendEntry: LegendEntry): LegendPanel? {
        // The panel follows the model's type: WayPoint, PointOfInterest (shown as a track) and
        // RouteInfo each get their own panel. Otherwise a GDFeatureCollection in features gives a
        // feature list, and anything else yields null.
        return when (val p = legendEntry.model) {
            is WayPoint -> WaypointLegendItem(p)
            is PointOfInterest -> TrackLegendItem(p)
            is RouteInfo -> RouteLegendItem(p)
            else -> {
                val features = legendEntry.features
                if (features is GDFeatureCollection) {
                    FeatureLegendItem(features)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Appends one group named groupName to legendGroups unless the fragment is detached; every
     * entry it builds is a LAYER entry tied to tiledMapLayer.
     */
    private fun buildLegendGroup(
        legendGroups: ArrayList<LegendGroup>,
        tiledMapLayer: TiledMapLayer,
        groupName: String,
        mapLegends: List<MapLegend?>?
    ) {
        val ctx = context ?: return
        val group = LegendGroup(groupName)

        // A null or empty legend list still yields one entry describing the layer itself, so the
        // group always has at least one child.
        if (!mapLegends.isNullOrEmpty()) {
            for (lm in mapLegends) {
                val entry = LegendEntry(LegendEntry.EntryType.LAYER)
                entry.layer = tiledMapLayer
                entry.legend = lm

                // Text items get their label, two HTML breaks and the layer description, and are
                // flagged as HTML for the item row.
                if (lm is MapLegend.TextMenuItem) {
                    entry.text = lm.getLabel(ctx) + "<br/><br/>" + buildLayerDescription(tiledMapLayer)
                    entry.isHtmlEnabled = true
                } else {
                    // A null item in the list still gets an entry, just without text.
                    val label = lm?.getLabel(ctx)
                    if (label != null) {
                        entry.text = label
                    }
                }
                group.entries.add(entry)
            }
        } else {
            group.entries.add(LegendEntry(LegendEntry.EntryType.LAYER).apply {
                layer = tiledMapLayer
                text = buildLayerDescription(tiledMapLayer)
            })
        }

        legendGroups.add(group)
    }

    private fun buildLayerDescription(tiledMapLayer: TiledMapLayer): String {
        // Lines are joined with HTML breaks because text rows render through HTML conversion; the
        // result is empty when detached.
        val ctx = context ?: return ""
        val sb = StringBuilder()

        // The SRID is only shown if it differs from 3857
        if (tiledMapLayer.getSrid() != 3857) {
            // Example: SRID 4326 with zoom levels 0 to 18 gives "<srid label>: 4326<br/><zoom
            // label>: 0 - 18"; for SRID 3857 only the zoom part remains.
            sb.append(ctx.getString(R.string.srid)).append(": ").append(tiledMapLayer.getSrid())
                .append("<br/>")
        }

        sb.append(ctx.getString(R.string.zoom_levels)).append(": ").append(tiledMapLayer.minZoomLevel)
            .append(" - ").append(tiledMapLayer.maxZoomLevel)

        return sb.toString()
    }

    //############### helper classes ##############

    private inner class ExpandableListAdapter(
        private val ctx: Context,
        private val mapView: MapView,
        private val inflater: LayoutInflater,
        private val legendGroups: ArrayList<LegendGroup>
    ) : BaseExpandableListAdapter() {

        /**
         * Adapter for the legend list. Groups come straight from legendGroups, and each child row
         * is one of three layouts picked by the entry (custom layer view, item row or text row),
         * with opacity and visibility controls bound for layers other than the active one.
         */
        private val resources = ctx.resources
        /**
         * One value per adapter, not per layer: unticking any layer's box stores that layer's
         * opacity here and ticking any box restores it; it starts at 100.
         */
        private var savedOpacity = 100f

        /**
         * Layers whose controls were already bound in this adapter; bindLayerControls skips them,
         * so each layer is bound at most once per load.
         */
        private val boundLayers = HashSet<TiledMapLayer>()
        /**
         * Holds only non-null lookups from the layer manager.
         */
        private val layerInfoCache = HashMap<TiledMapLayer, DbLayerManager.LayerInfo>()

        override fun getChild(groupPosition: Int, childPosition: Int): LegendEntry {
            return legendGroups[groupPosition].entries[childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Type ids 2 (custom view), 4 (item) and 0 (text) must stay below getChildTypeCount, which
         * is 5, since the list hands back recycled views only of the same type.
         */
        override fun getChildType(groupPosition: Int, childPosition: Int): Int {
            val legendEntry = legendGroups[groupPosition].entries[childPosition]
            return when {
                legendEntry.legend is MapLegend.ViewMenuItem -> 2
                legendEntry.type == LegendEntry.EntryType.ITEM -> 4
                else -> 0
            }
        }

        override fun getChildTypeCount(): Int = 5

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val legendEntry = legendGroups[groupPosition].entries[childPosition]

            // The branch order matches getChildType, so a recycled view always comes from the same
            // kind of row.
            return when {
                legendEntry.legend is MapLegend.ViewMenuItem -> {
                    getCustomChildView(legendEntry, convertView, parent)
                }

                legendEntry.type == LegendEntry.EntryType.ITEM -> {
                    getItemChildView(legendEntry, convertView, parent)
                }

                else -> {
                    getTextChildView(legendEntry, convertView, parent)
                }
            }
        }

        private fun getCustomChildView(legendEntry: LegendEntry, _convertView: View?, parent: ViewGroup): View {
            val ctx = requireContext()
            val lme = legendEntry.legend as MapLegend.ViewMenuItem

            // A new custom view gets a holder whose controls are filled only when the container,
            // seekbar and checkbox are all found; otherwise they stay null and bindLayerControls
            // passes over them through safe calls.
            val convertView = _convertView ?: run {
                lme.createView(ctx, inflater, parent).also {
                    val customViewContainer = it.findViewById<View>(Ids.container_custom_view)
                    val seekbar = it.findViewById<WideSeekbar>(R.id.seekbar)
                    val cb = it.findViewById<CheckBox>(R.id.checkbox)
                    val complete = customViewContainer != null && seekbar != null && cb != null
                    ViewHolderChildCustomView(complete).apply {
                        if (complete) {
                            customView = customViewContainer
                            this.seekbar = seekbar
                            checkBox = cb
                        }
                    }.also { vh ->
                        it.tag = vh
                    }
                }
            }

            val vh = convertView.tag as ViewHolderChildCustomView
            bindLayerControls(legendEntry, vh)

            // The activity is assigned on every bind, for recycled and new views alike.
            lme.activity = activity
            return convertView
        }

        private fun getItemChildView(legendEntry: LegendEntry, _convertView: View?, parent: ViewGroup): View {
            val convertView = _convertView ?: run {
                // The line width is read from resources once, when the row is first inflated;
                // recycled rows keep it.
                inflater.inflate(R.layout.lv_item_menu_item_entry, parent, false).also {
                    val vh = ViewHolderChildItem()
                    vh.mapLegendView = it.findViewById(R.id.view_map_legend)
                    vh.mapLegendView.setLineWidth(resources.getDimension(R.dimen.legend_item_linewidth))
                    vh.text1 = it.findViewById(R.id.tv_title)
                    it.tag = vh
                }
            }
            val vh = convertView.tag as ViewHolderChildItem

            val text = legendEntry.text

            if (text != null) {
                // The title is converted from HTML only when isHtmlEnabled is set, otherwise shown
                // as plain text.
                vh.text1.text = if (legendEntry.isHtmlEnabled) with(HtmlHelper) { text.fromHtml() } else text
            }

            val modelItem = legendEntry.model
            // Waypoints show their type icon; tracks and routes show a line whose colour comes
            // from legendEntry.index.
            when (modelItem) {
                is WayPoint -> {
                    vh.mapLegendView.type = MapLegendView.LegendType.ICON
                    vh.mapLegendView.setMapIconType(modelItem.getType())
                }

                is PointOfInterest -> {
                    vh.mapLegendView.type = MapLegendView.LegendType.LINE
                    vh.mapLegendView.setLineColor(legendEntry.index)
                }

                is RouteInfo -> {
                    vh.mapLegendView.type = MapLegendView.LegendType.LINE
                    vh.mapLegendView.setLineColor(legendEntry.index)
                }
            }

            return convertView
        }

        private fun getTextChildView(legendEntry: LegendEntry, _convertView: View?, parent: ViewGroup): View {
            val convertView: View
            val vh: ViewHolderChildTXT
            // A convertView is reused when it has no tag or a text holder as its tag; in every
            // other case a new text row is inflated and tagged.
            if (_convertView != null && (_convertView.tag == null || _convertView.tag is ViewHolderChildTXT)) {
                convertView = _convertView
                vh = _convertView.tag as ViewHolderChildTXT
            } else {
                convertView = inflater.inflate(R.layout.lv_text_menu_item_entry, parent, false)
                vh = ViewHolderChildTXT().apply {
                    tvTxt = convertView.findViewById(R.id.tv_menu_entry_text)
                    customView = convertView.findViewById(Ids.container_custom_view)
                    seekbar = convertView.findViewById(R.id.seekbar)
                    checkBox = convertView.findViewById(R.id.checkbox)
                }
                convertView.tag = vh
            }

            val text = legendEntry.text
            if (text != null) {
                // Text rows always go through HTML conversion, whatever isHtmlEnabled says.
                vh.tvTxt.setTextOrHide(with(HtmlHelper) { text.fromHtml() })
            }
            bindLayerControls(legendEntry, vh)

            return convertView
        }

        private fun bindLayerControls(legendEntry: LegendEntry, _convertView: ChildViewHolder) {
            // Only entries with a layer get controls. The active map layer is skipped by comparing
            // layerId, layers already in boundLayers are skipped, and a layer with no LayerInfo is
            // still marked as bound but gets nothing.
            val layer = legendEntry.layer ?: return
            val activeLayer = mapView.getTiledMapLayer()
            if (activeLayer != null && activeLayer.layerId == layer.layerId) return // don't bind for active layer
            if (boundLayers.contains(layer)) return
            boundLayers.add(layer)
            val layerInfo = findLayerInfo(layer) ?: return

            // Base layers hide the opacity controls; overlays show them, seeded from the stored
            // opacity.
            if (layerInfo.overlayType != TiledMapLayer.LayerType.BaseLayer) {
                val opacity = layerInfo.opacity

                _convertView.seekbar?.run {
                    // The seekbar maps 0 to 100 onto its progress; each move writes the value
                    // straight into layer.opacity and redraws the map.
                    val mapper = WideSeekbar.LinearValueMapper(context, 0f, 100f, opacity)
                    setValueMapper(mapper)
                    progress = mapper.progressOf(opacity)
                    _convertView.customView?.visibility = View.VISIBLE
                    mapper.setListener(WideSeekbar.ValueListener { value, _ ->
                        layer.opacity = value
                        mapView.refresh()
                    })
                }

                val cb = _convertView.checkBox
                // The checkbox starts ticked for any opacity above 0, e.g. 0.5, and unticked at
                // exactly 0.
                cb?.isChecked = opacity > 0f
                cb?.setOnCheckedChangeListener { buttonView, isChecked ->
                    setLayerVisible(_convertView, this@ExpandableListAdapter, layer, buttonView, isChecked)
                }
            } else {
                _convertView.customView?.visibility = View.GONE
            }
        }

        private fun setLayerVisible(
            _convertView: ChildViewHolder,
            adapter: ExpandableListAdapter,
            layer: TiledMapLayer,
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // Unticking disables the seekbar, saves the layer's opacity and sets it to 0; ticking
            // re-enables it and restores savedOpacity. Example: opacity 60, untick gives saved 60
            // and layer 0, tick gives 60 again; a tick before any untick sets 100.
            _convertView.seekbar?.isEnabled = isChecked
            if (!isChecked) {
                adapter.savedOpacity = layer.opacity
                layer.opacity = 0f
            } else {
                layer.opacity = adapter.savedOpacity
            }
            adapter.mapView.refresh()
        }

        override fun getChildrenCount(groupPosition: Int): Int = legendGroups[groupPosition].entries.size

        override fun getGroup(groupPosition: Int): LegendGroup {
            return legendGroups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return legendGroups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val cv: View = convertView ?: run {
                inflater.inflate(R.layout.lv_group_menu_item_entry, parent, false).also {
                    val vh = ViewHolderGroup()
                    vh.textView = it.findViewById(R.id.tv_group_menu_entry_text)
                    it.tag = vh
                }
            }
            val vh = cv.tag as ViewHolderGroup

            val group = getGroup(groupPosition)
            vh.textView.text = group.title

            return cv
        }

        /**
         * Ids are positions, so they stay stable only while legendGroups is unchanged; each reload
         * builds a new adapter instead of changing the list.
         */
        override fun hasStableIds(): Boolean = true

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

        private inner class ViewHolderChildItem {
            lateinit var mapLegendView: MapLegendView
            lateinit var text1: CheckedTextView
        }

        private inner class ViewHolderChildTXT : ChildViewHolder() {
            lateinit var tvTxt: TextView
        }

        private inner class ViewHolderChildCustomView(private val complete: Boolean) : ChildViewHolder()

        /**
         * Optional controls shared by text and custom rows; each may be null when its layout lacks
         * it, and bindLayerControls touches them only through safe calls.
         */
        private abstract inner class ChildViewHolder {
            var customView: View? = null
            var seekbar: WideSeekbar? = null
            var checkBox: CheckBox? = null
        }

        private inner class ViewHolderGroup {
            lateinit var textView: TextView
        }

        /**
         * Builds a LayerId from the layer and asks layerManager; a null answer is not cached, so
         * the lookup is repeated for that layer on the next call.
         */
        private fun findLayerInfo(layer: TiledMapLayer): DbLayerManager.LayerInfo? {
            return if (layerInfoCache.containsKey(layer)) {
                layerInfoCache[layer]
            } else {
                val key = ILayerManager.LayerId.CREATOR.fromMapLayer(layer)
                layerManager.getLayerInfo(key)?.also { layerInfo ->
                    layerInfoCache[layer] = layerInfo
                }
            }
        }
    }

    /**
     * Item entry of a legend.
     */
    class LegendEntry constructor(val type: EntryType = EntryType.ITEM) {

        /**
         * Tiled layer the entry belongs to; buildLegendGroup sets it on every entry, and
         * bindLayerControls needs it to bind controls.
         */
        var layer: TiledMapLayer? = null
        var legend: MapLegend? = null
        var text: String? = null
        var isHtmlEnabled = false
        /**
         * Passed to MapLegendView.setLineColor for track and route items; stays -1 until set.
         */
        var index = -1
        /**
         * Picks the config panel in createConfigPanel and the icon or line in getItemChildView.
         */
        var model: NamedItem? = null
        /**
         * Consulted only when model matches none of the three panel types; it must be a
         * GDFeatureCollection to open a feature panel.
         */
        var features: Any? = null

        enum class EntryType {
            ITEM,
            LAYER,
        }
    }

    class LegendGroup(val title: String) {
        /**
         * Children in display order; the adapter indexes this list directly by childPosition.
         */
        val entries = ArrayList<LegendEntry>()
    }

    /**
     * RecyclerView adapter over FeatureRow items: header rows (view type 1) show a section title,
     * the others (type 0) a checkable feature whose tick changes the overlay's visibility and
     * redraws the map.
     */
    private inner class FeatureAdapter(
        private val inflater: LayoutInflater,
        private val rows: List<FeatureRow>
    ) : RecyclerView.Adapter<FeatureViewHolder>() {

        override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
            val row = rows[position]

            // Header rows carry only a name, so binding ends after the title.
            if (holder.itemViewType == 1) {
                (holder as FeatureHeaderViewHolder).headerView.text = row.name
                return
            }

            val rowHolder = holder as FeatureRowViewHolder
            val overlay = row.feature
            // A row without a feature is shown unchecked.
            val isChecked = overlay?.isVisible ?: false

            // For feature rows
            val layout = rowHolder.layout

            layout.checker = rowHolder.checkBox
            layout.isChecked = isChecked
            // The listener is replaced on every bind, so a recycled row writes visibility to the
            // feature it currently shows; the map view is looked up on each change and the redraw
            // is skipped when the activity is not a TileMapActivity.
            layout.onCheckedChangedListener = object : CheckableLinearLayout.OnCheckedChangedListener { override fun onCheckedChanged(checked: Boolean) {
                row.feature?.isVisible = checked
                (this@MapLegendFragment.activity as? TileMapActivity)?.getMapView()?.refresh()
            } }
            // A tap anywhere on the row toggles the layout, which in turn fires the listener
            // above.
            layout.setOnClickListener {
                (it as CheckableLinearLayout).toggle()
            }

            rowHolder.titleView.text = row.name

            val note = overlay?.description
            // The subtitle shows the overlay description only when it has non-blank text;
            // otherwise it is removed from the layout.
            if (note != null && !note.isBlank()) {
                rowHolder.subtitleView.text = note
                rowHolder.subtitleView.visibility = View.VISIBLE
            } else {
                rowHolder.subtitleView.visibility = View.GONE
            }

            // The action button is hidden on every row, recycled or new.
            rowHolder.actionButton.visibility = View.GONE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
            if (viewType == 1) {
                val root = inflater.inflate(R.layout.list_section_header, parent, false)
                return FeatureHeaderViewHolder(root)
            }

            val root = inflater.inflate(R.layout.lv_checkable_feature_item, parent, false)
            return FeatureRowViewHolder(root)
        }

        override fun getItemCount(): Int = rows.size

        /**
         * Type 1 marks headers and 0 features; onCreateViewHolder inflates by the same codes.
         */
        override fun getItemViewType(position: Int): Int {
            return if (rows[position].header) 1 else 0
        }
    }

    private inner class FeatureHeaderViewHolder(itemView: View) : FeatureViewHolder(itemView) {
        val headerView = itemView.findViewById<TextView>(R.id.header)
    }

    private inner class FeatureRowViewHolder(itemView: View) : FeatureViewHolder(itemView) {
        val layout: CheckableLinearLayout = itemView.findViewById(R.id.layout)
        val checkBox: CheckBox = itemView.findViewById(R.id.feature_checkbox)
        val titleView: TextView = itemView.findViewById(R.id.tv_feature_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_feature_subtitle)
        val actionButton: ImageButton = itemView.findViewById(R.id.action_btn)

    }

    private abstract class FeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Header rows use a null feature; feature rows hold the overlay whose isVisible flag the row's
     * checkbox edits.
     */
    inner class FeatureRow(val header: Boolean, val name: String, val feature: Overlay?)
    private inner class FeatureLegendItem(private var features: GDFeatureCollection) : LegendPanel() {
        override val titleRes: Int = Texts.features

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            return inflater.inflate(R.layout.panel_feature_legend, container, false).also { v ->
                val rv = v.findViewById<RecyclerView>(R.id.rv)
                rv.layoutManager = LinearLayoutManager(ctx)

                // Each non-empty group becomes a header followed by its items, in the order
                // markers, polylines, polygons. Example: 2 nodes, no paths and 1 polygon give 5
                // rows: header, 2 markers, header, 1 polygon.
                val rows = ArrayList<FeatureRow>()
                val markers = features.nodes
                if (markers.size > 0) {
                    rows.add(FeatureRow(true, getString(R.string.markers), null))
                    markers.forEach { f ->
                        rows.add(FeatureRow(false, GdObjectUtils.getDisplayName(ctx, f), f))
                    }
                }
                val polylines = features.paths
                if (polylines.size > 0) {
                    rows.add(FeatureRow(true, getString(Strings.polylines), null))
                    polylines.forEach { f ->
                        rows.add(FeatureRow(false, GdObjectUtils.getDisplayName(ctx, f), f))
                    }
                }
                val polygons = features.polygons
                if (polygons.size > 0) {
                    rows.add(FeatureRow(true, getString(Strings.polygons), null))
                    polygons.forEach { f ->
                        rows.add(FeatureRow(false, GdObjectUtils.getDisplayName(ctx, f), f))
                    }
                }

                val inf = requireActivity().layoutInflater
                rv.adapter = FeatureAdapter(inf, rows)
            }
        }
    }

    /**
     * Waypoint panel; on a change notification for this waypoint's id it reloads the waypoint from
     * waypointDb, rebinds icon, name and description, and reloads the legend through
     * updateBottomBar.
     */
    private inner class WaypointLegendItem(private var waypoint: WayPoint) : LegendPanel() {
        override val titleRes = Strings.waypoint
        private lateinit var mapLegendView: MapLegendView
        private lateinit var tvName: TextView
        private lateinit var tvDesc: TextView

        override fun onItemChanged(type: EntityType, id: Long) {
            if (EntityType.WAYPOINT == type && id == waypoint.id) {
                waypointDb.getWayPoint(id)?.also { wp ->
                    waypoint = wp
                    bindWaypoint(wp)
                    updateBottomBar()
                }
            }
        }

        /**
         * Writes the lateinit views, so it must run after createView; a null waypoint leaves them
         * unchanged.
         */
        fun bindWaypoint(waypoint: WayPoint?) {
            waypoint?.run {
                mapLegendView.setMapIconType(getType())
                tvName.text = getName()
                tvDesc.setStringOrHide(getDescription())
            }
        }

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            val mapAct = requireActivity() as TileMapActivity
            val mapView = mapAct.getMapView() as ScreenTileMapView2

            return inflater.inflate(R.layout.panel_waypoint_legend, container, false).also { v ->
                mapLegendView = v.findViewById(R.id.mapLegendView)
                mapLegendView.type = MapLegendView.LegendType.ICON

                tvName = v.findViewById(R.id.tv_title)
                tvDesc = v.findViewById(R.id.tv_subtitle)

                // Bound before the overlay lookup, so icon and name appear even when the checkbox
                // and zoom button end up without listeners.
                bindWaypoint(waypoint)
                v.findViewById<Button>(R.id.optBtn).setOnClickListener {
                    mapAct.getMapActionController().showFeatureSheet(waypoint.id)
                }
                v.findViewById<Button>(R.id.detBtn).setOnClickListener {
                    val intent = Intent(mapAct, WaypointDetailsActivity::class.java)
                    intent.putExtra("wp.id", waypoint.id)
                    startActivity(intent)
                }
                // Starts goto navigation with the waypoint's coordinates, name and id when a
                // tracking service exists; the drawer is closed either way.
                v.findViewById<Button>(R.id.wpGotoBtn).setOnClickListener {
                    mapAct.getTrackingService()
                        ?.startGotoPoint(waypoint.latitude, waypoint.longitude, waypoint.getName(), waypoint.id)
                    closeDrawer()
                }
                // Without an overlay manager or a waypoint overlay, the checkbox and zoom button
                // below are left without listeners.
                val overlayManager = mapAct.getOverlayManager() ?: return@also
                val overlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT) as WayPointOverlay? ?: return@also

                v.findViewById<CheckBox>(R.id.checkbox).also { cb ->
                    cb.isChecked = overlay.isVisible(waypoint)
                    cb.setOnCheckedChangeListener { buttonView, isChecked ->
                        overlay.setVisible(waypoint, isChecked)
                        mapView.refresh()
                    }
                }

                v.findViewById<Button>(R.id.btnZoomTo).setOnClickListener {
                    // Recentres on the waypoint and keeps the current zoom level.
                    mapView.setMapCenter(waypoint.getGeoPoint())
                    mapView.refresh()
                }
            }
        }
    }

    /**
     * Track panel for a PointOfInterest; its colour and visibility come from the activity's track
     * overlay, and its texts are refreshed from trackDb when a matching change arrives.
     */
    private inner class TrackLegendItem(private var track: PointOfInterest) : LegendPanel() {
        override val titleRes = Strings.track

        private lateinit var tvName: TextView
        private lateinit var tvDesc: TextView
        private lateinit var tvActivity: TextView

        /**
         * Reacts only to TRACK notifications with this track's id; a null result from getTrackInfo
         * leaves the panel unchanged.
         */
        override fun onItemChanged(type: EntityType, id: Long) {
            if (EntityType.TRACK == type && id == track.id) {
                val trackDb = trackDb
                trackDb.getTrackInfo(id)?.also {
                    track = it
                    bindTrack(it)
                    updateBottomBar()
                }
            }
        }

        private fun bindTrack(track: PointOfInterest) {
            tvName.text = track.getName()
            tvDesc.setStringOrHide(track.note)
            tvActivity.setStringOrHide(track.activity)
        }

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            val mapAct = activity as TileMapActivity
            val mapView = mapAct.getMapView() as ScreenTileMapView2
            val res = ctx.resources

            return inflater.inflate(R.layout.panel_track_legend, container, false).also { v ->
                val ovMgr = mapAct.getOverlayManager() ?: return@also
                val trackLayer = ovMgr.getOverlay(MapOverlayManager.OVERLAY_TYPES.TRACK) as TrackLayer2? ?: return@also

                v.findViewById<MapLegendView>(R.id.mapLegendView).also { mlv ->
                    mlv.type = MapLegendView.LegendType.LINE
                    // The line colour is the one the track layer reports for this track id.
                    mlv.setLineColor(trackLayer.getColor(track.id))
                }
                tvName = v.findViewById(R.id.tv_title)
                tvDesc = v.findViewById(R.id.tv_subtitle)
                tvActivity = v.findViewById(R.id.tv_head)

                v.findViewById<TextView>(R.id.item_sub1).also { tv ->
                    tv.text = UnitFormatter.formatDistance(track.distance, distanceFormatter).formatWithValue(ctx)
                }
                v.findViewById<TextView>(R.id.item_sub2).also { tv ->
                    tv.text = if (track.segmentCount > 1) {
                        res.getQuantityString(
                            R.plurals.segments,
                            track.segmentCount,
                            track.segmentCount
                        )
                    } else {
                        res.getQuantityString(
                            R.plurals.points,
                            track.pointCount,
                            track.pointCount
                        )
                    }
                }

                bindTrack(track)

                v.findViewById<Button>(R.id.optBtn).setOnClickListener {
                    val dlg = TrackOptionsDialog()
                    val args = Bundle().apply {
                        putLong("track_id", track.id)
                    }
                    dlg.arguments = args
                    DialogHelper.showDialogSafely(activity, dlg)
                }
                v.findViewById<Button>(R.id.detBtn).setOnClickListener {
                    val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
                    intent.putExtra("trackId", track.id)
                    startActivity(intent)
                }
                v.findViewById<CheckBox>(R.id.checkbox).also { cb ->
                    cb.isChecked = trackLayer.isSegmentVisible(track.id)
                    cb.setOnCheckedChangeListener { buttonView, isChecked ->
                        trackLayer.setSegmentVisible(track.id, isChecked)
                        mapView.refresh()
                    }
                }

                v.findViewById<Button>(R.id.btnZoomTo).setOnClickListener {
                    // Loads the full track to get its bounding box; with no track, no box or no
                    // tiled layer the map does not move.
                    trackDb.getTrack(track.id)?.also { seg ->
                        if (seg.getBoundingBox() == null) {
                            return@also
                        }

                        val tml = mapView.getTiledMapLayer() ?: return@also
                        val box = seg.getBoundingBox()!!
                        // The fitted zoom is clamped to the layer's range and then lowered by one.
                        // Example: range 0 to 18 and a fit of 20 gives 18, then 17; a fit of 12
                        // gives 11.
                        val newZoomLevel = min(tml.maxZoomLevel, max(tml.minZoomLevel, mapView.getZoomLevelForBox(box)))
                        val point = box.getCenter()
                        mapView.setMapCenter(point)
                        mapAct.setZoomLevel(newZoomLevel - 1) /* one level further out */
                        mapView.refresh()
                    }
                }

                v.findViewById<Button>(R.id.btnTrackStyle).also { btn ->
                    btn.setOnClickListener {
                        val intent = Intent(activity, V11TrackStylePreferenceActivity::class.java)
                        intent.putExtra("trackId", track.id)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Route panel; colour and visibility come from the activity's route overlay, and the texts are
     * refreshed from routeDb when a matching ROUTE change arrives.
     */
    private inner class RouteLegendItem(private var route: RouteInfo) : LegendPanel() {
        override val titleRes = Strings.route

        private lateinit var tvName: TextView
        private lateinit var tvDesc: TextView

        override fun onItemChanged(type: EntityType, id: Long) {
            if (EntityType.ROUTE == type && id == route.id) {
                val routeDb = routeDb
                routeDb.getRoute(id)?.also {
                    route = it
                    // post runs refreshRoute on the main thread through the view's queue,
                    // whichever thread delivered the change; route has already been replaced by
                    // then.
                    tvName.post {
                        refreshRoute()
                    }
                }
            }
        }

        private fun refreshRoute() {
            bindRoute(route)
            updateBottomBar()
        }

        private fun bindRoute(route: RouteInfo) {
            tvName.text = route.getName()
            tvDesc.setStringOrHide(route.notes)
        }

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            val view = inflater.inflate(R.layout.panel_route_legend, container, false)

            val mapAct = activity as TileMapActivity
            val mapView = mapAct.getMapView() as ScreenTileMapView2
            val ovMgr = mapAct.getOverlayManager()
            // Without a route overlay the inflated layout is returned unbound and tvName and
            // tvDesc stay unassigned.
            val routeLayer = ovMgr?.getOverlay(MapOverlayManager.OVERLAY_TYPES.P2P_ROUTE) as P2PRouteOverlay? ?: return view

            view.findViewById<MapLegendView>(R.id.mapLegendView).also { mlv ->
                mlv.type = MapLegendView.LegendType.LINE
                // The colour argument is the route's index in the overlay, matching the way
                // getItemChildView passes legendEntry.index.
                mlv.setLineColor(routeLayer.indexOfRoute(route.id))
            }
            tvName = view.findViewById(R.id.tv_title)
            tvDesc = view.findViewById(R.id.tv_subtitle)

            bindRoute(route)

            view.findViewById<TextView>(R.id.item_sub1).also { tv ->
                tv.text = UnitFormatter.formatDistance(route.distance, distanceFormatter).formatWithValue(ctx)
            }
            // The number of stops is shown with the points plural.
            view.findViewById<TextView>(R.id.item_sub2).also { tv ->
                tv.text = ctx.resources.getQuantityString(
                    R.plurals.points,
                    route.stops,
                    route.stops
                )
            }

            view.findViewById<Button>(R.id.optBtn).setOnClickListener {
                val dlg = EnterNameDialogFragment()
                val args = Bundle().apply {
                    putBoolean("show_open_settings_bt", true)
                    putLong("_id", route.id)
                }
                dlg.arguments = args
                DialogHelper.showDialogSafely(activity, dlg)
            }

            view.findViewById<Button>(R.id.detBtn).setOnClickListener {
                val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
                // The details screen takes an array of ids, here with the single route id.
                intent.putExtra("routeIds", longArrayOf(route.id))
                startActivity(intent)
            }

            view.findViewById<Button>(R.id.btnStartRouteGuidance).setOnClickListener {
                mapAct.getTrackingService()?.startRouteById(route.id)
                closeDrawer()
            }

            view.findViewById<CheckBox>(R.id.checkbox).also { cb ->
                cb.isChecked = routeLayer.isRouteVisible(route.id)
                cb.setOnCheckedChangeListener { buttonView, isChecked ->
                    routeLayer.setRouteVisible(route.id, isChecked)
                    mapView.refresh()
                }
            }

            view.findViewById<Button>(R.id.btnZoomTo).setOnClickListener {
                // Builds a box from all stored route points; a null result means no move. The zoom
                // is clamped and lowered by one as in the track panel.
                val pts = routeDb.getRoutePoints(route.id)
                pts?.also { gps ->
                    val box = BBox84.fromPoints(gps)
                    val tml = mapView.getTiledMapLayer() ?: return@also
                    val newZoomLevel = min(tml.maxZoomLevel, max(tml.minZoomLevel, mapView.getZoomLevelForBox(box)))
                    val point = box.getCenter()
                    mapView.setMapCenter(point)
                    mapAct.setZoomLevel(newZoomLevel - 1) /* one level further out */
                    mapView.refresh()
                }
            }
            return view
        }
    }

    /**
     * Contract for config panels: handleLegendEntry reads titleRes for the header, calls
     * createView once and adds the result to configPanelRoot; onRouteChanged later calls
     * onItemChanged, which does nothing unless overridden.
     */
    private abstract class LegendPanel {
        abstract fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View

        abstract val titleRes: Int

        open fun onItemChanged(type: EntityType, id: Long) = Unit
    }
}
