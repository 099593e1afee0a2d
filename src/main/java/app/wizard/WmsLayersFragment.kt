/*
 * Shows a wizard page that lists the layers a WMS service offers, using the capabilities held in a
 * shared view model. The user checks layers and picks a projection and an image format, and an
 * embedded tile map previews the result. onCreateView binds the views and the map preview
 * fragment. onProceed then fills the spinners and the layer list, checks the first layer with
 * valid bounds and initialises the map layer. After that, every check or uncheck in the list runs
 * updateMapLayer, which rebuilds the tile request and refits the map, and proceed hands the map
 * layer and the joined layer names back to the view model.
 */
package app.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ConfirmDialog
import app.route.GeoBounds as GeoRect
import app.util.AppLog
import app.util.DialogHelper
import app.util.GeoUtils
import app.util.HtmlHelper
import app.wms.LayerInfoDialog
import app.wms.WmsCapabilities
import app.wms.WmsCapabilities.Capability.Layer
import app.wms.WmsConfig
import app.wms.WmsTileSource
import app.wms.WmsUtil
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.view.BottomSheetHeaderView
import com.miberen.mapapp.view.IdLabelView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONException
import org.json.JSONObject

/**
 * mapFragment comes from MapPreviewWizardPage and is assigned in onCreateView. onProceed,
 * updateMapLayer and buildInfoJson use it, so they can run only after the view exists.
 */
class WmsLayersFragment : MapPreviewWizardPage() {

    /**
     * Shown when no layer is checked and hidden again once one is; updateMapLayer toggles it.
     */
    private lateinit var viewNoLayer: View
    private lateinit var tvHeaderLayers: BottomSheetHeaderView
    private lateinit var tvHeaderSelectedLayer: TextView
    private lateinit var spinnerMapProjection: Spinner
    private lateinit var spinnerImgFormat: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var wmsLayerAdapter: WmsLayerAdapter
    private lateinit var bottomSheet: LinearLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    private var hasPendingChanges = false

    /**
     * The map layer for this WMS preview.
     */
    private val mapState = OutOfBoundsTileLayer()

    override val titleResId: Int = R.string.wms_layers

    /**
     * Obtained with activityViewModels, so it is the same instance the other pages of the hosting
     * activity see; capabilities, URLs, layer params and the tile source pass through it.
     */
    private val viewModel: ServiceViewModel by activityViewModels()

    /**
     * Collects the current view-model and spinner state into layer parameters, returning null when
     * either the capabilities or the map URL is missing. The bounding box passed along is the root
     * layer's extent, not the union of the selected layers. The CRS bounds come from
     * resolveCrsSet, which uses the selected layers only when the root layer has no projection.
     */
    private fun buildWmsLayer(): CustomWMSTiledMapLayer.WmsLayerParams? {
        val capsInfo = viewModel.capabilities ?: return null
        val version = getWmsVersion()
        val srid = getSelectedSrid()
        val capsUrl = viewModel.mapUrl ?: return null
        val layersString = getSelectedLayers()
        val boundsCrs = resolveCrsSet(capsInfo)
        val fmt = getSelectedImageFormat()
        val bbox = getLayersBBox()
        return CustomWMSTiledMapLayer.WmsLayerParams(
            version,
            srid,
            capsInfo.version,
            capsUrl,
            layersString,
            "",
            fmt,
            boundsCrs,
            bbox
        )
    }

    /**
     * Get the bounding box of the root layer. If it is not known, return the bounding box for the whole world.
     */
    private fun getLayersBBox(): BBox84 {
        return viewModel.capabilities?.capability?.rootLayer?.bounds ?: BBox84.world()
    }

    /**
     * Get the union of the bounding boxes of the given layers. If there are no layers, return the bounding box for the whole world.
     */
    private fun computeUnionBBox(layers: List<Layer>): BBox84 {
        if (layers.isEmpty()) {
            return BBox84.world()
        }
        return BBox84().apply {
            // Seeds the box from the first layer with set, given in north, east, south, west
            // order, and merges each later layer in with union; layers whose bounds are null add
            // nothing. For a single layer the result is that layer's box.
            layers.forEachIndexed { i, layer ->
                val layerBbox = layer.bounds
                if (layerBbox != null) {
                    if (i == 0) set(layerBbox.getNorth(), layerBbox.getEast(), layerBbox.getSouth(), layerBbox.getWest())
                    else union(layerBbox)
                }
            }
        }
    }

    private fun getSelectedSrid(): Int {
        // The cast needs the projection spinner to hold a selected String item, so this must not
        // run before onProceed has set its adapter; parseCrs turns the chosen entry into the
        // integer passed on as srid.
        val crs = spinnerMapProjection.selectedItem as String
        return WmsUtil.HELPERS.parseCrs(crs)
    }

    private fun getSelectedImageFormat(): String {
        return spinnerImgFormat.selectedItem as String
    }

    private fun buildLayerConfig(): CustomWMSTiledMapLayer.WmsInitConfig? {
        // Wraps the parameters with a fixed id and name of test_wms and a file extension derived
        // from the selected image format; the result is null whenever buildWmsLayer returns null.
        return buildWmsLayer()?.let { params ->
            CustomWMSTiledMapLayer.WmsInitConfig(
                params,
                "test_wms",
                "test_wms",
                WmsUtil.HELPERS.imageExtension(getSelectedImageFormat()),
                0, 20
            )
        }
    }

    /**
     * Get the currently selected layers.
     */
    private fun getSelectedWmsItems(): List<Layer> {
        // Returns the adapter's live selection in the order the layers were checked, so the
        // adapter must already have been created in onProceed.
        return wmsLayerAdapter.getSelectedItems()
    }

    /**
     * Takes the value of the root layer of the capabilities if it has one,
     * otherwise combines the values of the selected layers.
     */
    private fun resolveCrsSet(capsInfo: WmsCapabilities): GeoRect {
        capsInfo.capability?.rootLayer?.projection?.let { worldCrsBounds ->
            return worldCrsBounds
        }
        // combine the values of the selected layers
        val selectedLayers = getSelectedWmsItems()
        // With no root projection, each selected layer's projection is merged into a fresh
        // GeoRect; with nothing selected, the fresh instance is returned unchanged.
        return GeoRect().apply {
            for (layer in selectedLayers) {
                union(layer.projection)
            }
        }
    }

    /**
     * Get a comma separated list of the currently selected layers.
     */
    private fun getSelectedLayers(): String {
        return WmsUtil.HELPERS.joinLayerNames(getSelectedWmsItems())
    }

    /**
     * Builds the preview's tile source from the same version, srid, layer list and format as
     * buildWmsLayer, but needs only the map URL; returns null when the URL is missing.
     */
    private fun buildGetMapRequest(): WmsTileSource? {
        val capsUrl = viewModel.mapUrl ?: return null
        val version = getWmsVersion()
        val srid = getSelectedSrid()
        val layersString = getSelectedLayers()
        val fmt = getSelectedImageFormat()
        return WmsTileSource(WmsConfig.FACTORY.create(version, capsUrl, srid, layersString, fmt, ""))
    }

    private fun getWmsVersion(): String {
        // Falls back to 1.3.0 when no capabilities are loaded.
        return viewModel.capabilities?.baseUrl ?: "1.3.0"
    }

    /**
     * Runs after every check or uncheck in the layer list. With at least one layer checked, it
     * rebuilds the tile source, stamps a new cutoff time on the map layer, fits the view to the
     * union of the checked layers' boxes and redraws. With none checked, it only shows the
     * empty-state view and leaves the map as it was. The header text is refreshed in both cases.
     */
    internal fun updateMapLayer() {
        val selectedLayers = getSelectedWmsItems()
        AppLog.logDebug("updateMapLayer: ${getSelectedLayers()}")
        if (selectedLayers.isNotEmpty()) {
            val mapView = mapFragment.mapView
            // Drawing stays off while the view is reset and the tile source and bounds change, and
            // is switched on again just before the layers are cleared and refreshed.
            mapView.setDoDraw(false)
            mapView.recalculate()
            mapView.reset2()

            mapState.setCutoffMillis(System.currentTimeMillis())
            mapState.setUrlBuilder(buildGetMapRequest())
            val wmsUrlBuilder = mapState.getUrlBuilder()
            AppLog.logDebug("wmsUrlBuilder: ${wmsUrlBuilder?.config?.layers}")

            // Uses the union of the selected layers, unlike onProceed, which fits the root layer's
            // extent.
            val layerBBox = computeUnionBBox(selectedLayers)
            val zoomLevel = mapView.getZoomLevelForBox(layerBBox)
            val layerCenter = layerBBox.getCenter()
            mapState.setBoundingBox(layerBBox)
            AppLog.logDebug("layerBBox: ${layerBBox}")
            mapView.setMapCenter(layerCenter)
            mapView.isZoomLevelValid(zoomLevel)
            mapView.setDoDraw(true)
            mapView.clearLayers()
            mapView.refresh()

            if (viewNoLayer.visibility == View.VISIBLE) {
                viewNoLayer.visibility = View.GONE
            }
        } else {
            viewNoLayer.visibility = View.VISIBLE
        }

        tvHeaderSelectedLayer.text = getSelectedLayers()
    }

    override fun isUserInputEnabled(): Boolean {
        return hasPendingChanges
    }

    override fun proceed(cb: (AbstractWizardPageFragment.ProcessResult) -> Unit) {
        // also returns its non-null receiver, so the false callback runs only when the
        // capabilities or their version are null; otherwise the map layer is handed to the view
        // model before success is reported.
        viewModel.capabilities?.version?.also {
            viewModel.attachMapState(mapState)

            // Update the layer parameters for the service configuration
            viewModel.layerParams?.layerNames = getSelectedLayers()

            cb.invoke(AbstractWizardPageFragment.ProcessResult(true))
        } ?: cb.invoke(AbstractWizardPageFragment.ProcessResult(false))
    }

    /**
     * Requires onCreateView to have bound the views, and returns early with nothing filled in when
     * no capability section is loaded.
     */
    override fun onProceed() {
        val capability = viewModel.capabilities?.capability ?: return

        val selectableLayers = capability.getSelectableLayers()
        val ctx = requireContext()
        val supportedProjections = mutableListOf<String>()
        capability.getSupportedFormats()?.also {
            if (it.isNotEmpty()) for (i in it) {
                supportedProjections.add(i)
            }
        }
        val projectionAdapter = ArrayAdapter(ctx, R.layout.spinner_item, supportedProjections)
        spinnerMapProjection.adapter = projectionAdapter
        // Listeners are attached only when there is more than one choice. The projection listener
        // ignores every event, so a new projection takes effect only when a later rebuild reads
        // the spinner.
        if (supportedProjections.size > 1) {
            spinnerMapProjection.onItemSelectedListener = NoOpItemSelectedListener()
        }

        val supportedImageFormats = capability.getImageFormats()
        val imageFormatAdapter = ArrayAdapter(ctx, R.layout.spinner_item, supportedImageFormats)
        spinnerImgFormat.adapter = imageFormatAdapter
        if (capability.getImageFormats().size > 1) {
            spinnerImgFormat.onItemSelectedListener = EmptyItemSelectedListener()
        }

        // Only layers with non-null, valid bounds become list items. size == 0 refers to the list
        // being built, so just the first accepted layer starts checked. For selectable layers A
        // without bounds, then B and C with valid bounds, the list holds B checked and C
        // unchecked.
        val wmsLayerItems = buildList<WMSLayerListItem> {
            for (layer in selectableLayers) {
                val bbox = layer.bounds
                if (bbox != null && bbox.isValid()) {
                    add(WMSLayerListItem(layer, size == 0))
                }
            }
        }

        // The count uses every selectable layer, including those left out of the list for missing
        // or invalid bounds, so it can exceed the number of rows.
        tvHeaderLayers.setHeaderText(
            resources.getQuantityString(
                R.plurals.layer_count,
                selectableLayers.size,
                selectableLayers.size
            )
        )

        val childFragmentManager = childFragmentManager
        val layoutInflater = LayoutInflater.from(ctx)

        // The selection listener ignores the list it receives and calls updateMapLayer, which
        // reads the adapter's own selection instead.
        wmsLayerAdapter =
            WmsLayerAdapter(
                childFragmentManager,
                layoutInflater,
                wmsLayerItems,
                viewModel,
                object : WmsLayerAdapter.SelectionListener {
                    override fun onSelectionChanged(selectedLayers: List<Layer>) {
                        updateMapLayer()
                    }
                }
            )
        recyclerView.adapter = wmsLayerAdapter
        // Two columns on large screens, one otherwise.
        recyclerView.layoutManager = GridLayoutManager(
            ctx,
            if (recyclerView.resources.getBoolean(R.bool.flag_large_screen)) 2 else 1
        )

        // The spinners and the adapter are set up before this line and before buildLayerConfig,
        // because both read the spinner selections and the adapter's selection.
        tvHeaderSelectedLayer.text = getSelectedLayers()

        buildLayerConfig()?.also { layerConfig ->
            val msgLog = MessageLog()
            mapState.initialize(ctx, layerConfig, msgLog)
            // The tile source is stored in the view model before the error check, so it is set
            // even when initialization reported errors.
            viewModel.wmsTileSource = layerConfig.addWMSExtra
            // On errors, the log's title and report are shown in a confirmation dialog and the map
            // preview is not initialised.
            if (msgLog.hasErrors()) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", msgLog.title)
                        putString("msg", msgLog.buildReport())
                    }
                    DialogHelper.showDialog(childFragmentManager, this)
                }
                return
            }
            // The first view fits the root layer's extent, or the whole world when that is
            // unknown, rather than the checked layer.
            val bbox = getLayersBBox()
            val center = bbox.getCenter()
            val mapWidth = mapFragment.mapWidth
            val mapHeight = mapFragment.mapHeight
            // The zoom level comes from the box and the map fragment's pixel size, together with
            // the map layer's tile size override.
            val zoomLevel = GeoUtils.zoomLevelFor(bbox, mapWidth, mapHeight, 1.0f, 20, mapState.tileSizeOverride)
            // The preview runs online, blocks touch input but allows tap zoom, and reports back to
            // this fragment through callback.
            val mapInitConfig =
                TileMapPreviewFragment.MapInitConfig(
                    mapState,
                    center.latitude, center.longitude, zoomLevel,
                    offline = false,
                    blockTouch = true,
                    tapZoomEnabled = true
                )
            mapInitConfig.callback = this
            mapFragment.applyInitConfig(ctx, mapInitConfig)
        }

    }

    /**
     * Collects the current preview settings under display keys. Android's JSONObject.put removes a
     * key when the value is null, so GetMapUrl is absent when no map URL is set. Like
     * getSelectedSrid, the CRS entry needs a selected projection.
     */
    @Throws(JSONException::class)
    fun buildInfoJson(): JSONObject {
        val jo = JSONObject()
        val ctx = requireContext()

        val mapCenterUnit =
            mapFragment.mapView.getMapCenter()
        jo.put(
            "Map Center",
            CoordinateFormatFactory.getFormatter(ctx).formatUnit(mapCenterUnit, " ")
        )
        jo.put("GetMapUrl", viewModel.mapUrl)
        jo.put("Layers", getSelectedLayers())
        jo.put("ImageFormat", getSelectedImageFormat())
        jo.put("CRS", getSelectedSrid())
        jo.put("WMS version", getWmsVersion())
        return jo
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView =
            inflater.inflate(R.layout.fragment_wms_layers, container, false)
        tvHeaderLayers = rootView.findViewById<BottomSheetHeaderView>(R.id.header_layers)
        tvHeaderSelectedLayer = rootView.findViewById<TextView>(R.id.tv_selected_layer)
        bottomSheet =
            rootView.findViewById<LinearLayout>(R.id.bottom_sheet)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // Large screens get a peek height from a dimension resource; other screens keep the
        // behaviour's default.
        if (resources.getBoolean(R.bool.flag_large_screen)) {
            bottomSheetBehavior.peekHeight =
                resources.getDimensionPixelSize(R.dimen.wairtoclimb_list_peek_height)
        }

        spinnerMapProjection = rootView.findViewById<Spinner>(R.id.spinner_map_projection)
        spinnerImgFormat = rootView.findViewById<Spinner>(R.id.spinner_img_format)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        viewNoLayer = rootView.findViewById<View>(R.id.view_no_layer)
        val fm = childFragmentManager
        // The layout must host a TileMapPreviewFragment with id map_preview in the child fragment
        // manager, or the cast fails; mapFragment is set here for the rest of the page to use.
        val fragment = fm.findFragmentById(R.id.map_preview)
        mapFragment = fragment as TileMapPreviewFragment
        mapFragment.setToggleVisible(false)
        return rootView
    }

    /**
     * List item derived from the WMSLayer.
     */
    private data class WMSLayerListItem(
        val wmsLayer: Layer,
        /**
         *
         * Flag that indicates if the layer is checked.
         *
         */
        var isChecked: Boolean
    )

    /**
     * Shows one row per list item and keeps two views of the selection: selectedItems, appended
     * and removed in click order, and the isChecked flags. Starting with B checked, then checking
     * C, unchecking B and checking B again leaves selectedItems as C, B, while the listener
     * receives B, C in list order. getSelectedLayers, and so the layer names, follow
     * selectedItems.
     */
    private class WmsLayerAdapter(
        private val fm: FragmentManager,
        private val inflater: LayoutInflater,
        private val wmsLayerListItems: List<WMSLayerListItem>,
        private val viewModel: ServiceViewModel,
        private val selectionListener: SelectionListener?
    ) : RecyclerView.Adapter<WmsLayerAdapter.WmsLayerViewHolder>() {

        override fun getItemCount(): Int = wmsLayerListItems.size

        interface SelectionListener {
            fun onSelectionChanged(selectedLayers: List<Layer>)
        }

        // Layers of the checked items
        private val selectedItems = ArrayList<Layer>()

        /**
         * Builds a fresh list from the flags on each call rather than passing selectedItems.
         */
        private fun notifySelectionListener() {
            selectionListener?.let { listener ->
                // Pass the layers of all checked items
                listener.onSelectionChanged(buildList {
                    for (item in wmsLayerListItems) {
                        if (item.isChecked) {
                            add(item.wmsLayer)
                        }
                    }
                })
            }
        }

        init {
            for (item in wmsLayerListItems) {
                if (item.isChecked) {
                    selectedItems.add(item.wmsLayer)
                }
            }
        }

        /**
         * Returns the internal list itself, so callers see later clicks reflected in it.
         */
        fun getSelectedItems(): ArrayList<Layer> =
            selectedItems

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WmsLayerViewHolder {
            val view = inflater.inflate(R.layout.wms_layer_list_item, parent, false)
            return WmsLayerViewHolder(view)
        }

        /**
         * The click and info listeners are set again on each bind, capturing the item now at this
         * position. The check mark and checked state are reset from the flag because a recycled
         * row keeps its previous state, and the row's root view must be a CheckableLinearLayout
         * for the cast.
         */
        override fun onBindViewHolder(holder: WmsLayerViewHolder, position: Int) {

            val item = wmsLayerListItems[position]

            holder.itemView.setOnClickListener { view ->
                onItemClicked(item, holder, this, view)
            }

            val checked = item.isChecked
            holder.checkView.visibility = if (checked) View.VISIBLE else View.GONE
            (holder.itemView as CheckableLinearLayout).isChecked = checked

            holder.titleTextView.text = item.wmsLayer.title
            holder.idTextView.text = item.wmsLayer.name
            val abstract = item.wmsLayer.abstractText
            HtmlHelper.setTextOrHide(holder.legendTextView, abstract)

            holder.infoButton.setOnClickListener { view ->
                openLayerDetails(this, item, view)
            }
        }

        companion object {

            /**
             * Toggles the flag, updates the clicked row's views directly instead of asking for a
             * rebind, mirrors the change in selectedItems, then notifies the listener, which in
             * this fragment rebuilds the map layer.
             */
            private fun onItemClicked(
                item: WMSLayerListItem,
                holder: WmsLayerViewHolder,
                wmsLayerAdapter: WmsLayerAdapter,
                view: View
            ) {
                item.isChecked = !item.isChecked

                val checked = item.isChecked
                holder.checkView.visibility = if (checked) View.VISIBLE else View.GONE
                (holder.itemView as CheckableLinearLayout).isChecked = checked
                if (checked) {
                    wmsLayerAdapter.selectedItems.add(item.wmsLayer)
                } else {
                    wmsLayerAdapter.selectedItems.remove(item.wmsLayer)
                }
                wmsLayerAdapter.notifySelectionListener()
            }

            /**
             * Opens a LayerInfoDialog for the layer's name using the view model's capsUrl, not
             * mapUrl, with the service group hidden. The dialog is shown through the fragment
             * manager passed to the adapter.
             */
            private fun openLayerDetails(
                wmsLayerAdapter: WmsLayerAdapter,
                item: WMSLayerListItem,
                view: View
            ) {
                val df = LayerInfoDialog().apply {
                    arguments = Bundle().apply {
                        putString("capsUrl", wmsLayerAdapter.viewModel.capsUrl)
                        putString("layerId", item.wmsLayer.name)
                        putBoolean("hideServiceGroup", true)
                    }
                }
                DialogHelper.showDialog(wmsLayerAdapter.fm, df)
            }
        }

        /**
         * Looks up every child view once, when the holder is created; onBindViewHolder uses the
         * check mark, title, name, legend text and info button.
         */
        class WmsLayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val switcher: ViewSwitcher = itemView.findViewById(R.id.layer_switcher)
            val idLabelView: IdLabelView = itemView.findViewById(R.id.idlabelview)

            val checkView: View = itemView.findViewById(R.id.checked_image)

            val titleTextView: TextView = itemView.findViewById(R.id.layer_title)
            val idTextView: TextView = itemView.findViewById(R.id.folder_name)
            val legendTextView: TextView = itemView.findViewById(R.id.legend_url)
            val infoButton: ImageButton = itemView.findViewById(R.id.info_button)

        }

    }

    /**
     * Accepts selection events and does nothing with them.
     */
    private class NoOpItemSelectedListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

    }

}
