/*
 * Final wizard page that names a WMS layer picked on earlier pages, sets its zoom range and
 * overlay flag, and saves it. onProceed fills in a default name from the activity-scoped
 * ServiceViewModel. proceed then validates the input, writes the edits into the layer config and
 * params, inserts the layer through DbLayerManager and passes the stored layer back to the view
 * model. The two zoom fields limit each other so that the minimum cannot rise above the maximum.
 */
package app.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.R
import com.miberen.mapapp.WebApiClient
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.ui.NumberEditView
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class WmsLayerFragment : AbstractWizardPageFragment() {
    /**
     * Shared with the activity's other pages, which must set capabilities, layer and layerParams
     * before proceed can succeed.
     */
    private val viewModel: ServiceViewModel by activityViewModels()

    private lateinit var layerNameEdit: TextInputEditText
    private lateinit var zoomMinEdit: NumberEditView
    private lateinit var zoomMaxEdit: NumberEditView
    private lateinit var overlaySwitch: SwitchCompat


    private var titleRes = R.string.simple_save
    private var minZoomLimit = 0
    /**
     * Outer bounds for both zoom fields; the min field starts at the lower bound and the max field
     * at the upper one.
     */
    private var maxZoomLimit = 20

    private fun validateLayerName(layerName: String): Boolean {
        val b = !layerName.isBlank()
        // The error shows under the field while the name is blank and is cleared once it is valid.
        layerNameEdit.error = if (b) null else getString(R.string.valError_NUMERIC_CLAMP)
        return b
    }

    private fun isCacheNameValid(localCacheName: String): Boolean {
        return !localCacheName.isBlank()
    }

    override val buttonTextRes: Int get() {
        return titleRes
    }

    override fun proceed(cb: ResultCallback) {
        val version = viewModel.capabilities?.version

        val wmsConfig = viewModel.layer
        val wmsLayerParams = viewModel.layerParams
        // If any earlier step left its data missing, the callback gets an invalid result and
        // nothing is saved.
        if (version == null || wmsConfig == null || wmsLayerParams == null) {
            cb(ProcessResult(isValid = false))
            return
        }
        val name = layerNameEdit.text.toString()
        // Each save gets a fresh random cache name, so two layers with the same title still get
        // separate caches.
        val cacheName = UUID.randomUUID().toString()

        if (!validateLayerName(name) || !isCacheNameValid(cacheName)) {
            cb(ProcessResult(isValid = false))
            return
        }

        val ctx = requireContext()
        WebApiClient.reportUsage(ctx, version, "wms")
        val mgr = DbLayerManager.getInstance(ctx)

        wmsLayerParams.setTitle(name)
        wmsLayerParams.setCacheName(cacheName)
        // The overlay switch sets both the overlay flag of the params and the transparency of the
        // config.
        wmsLayerParams.setOverlay(overlaySwitch.isChecked)

        wmsConfig.minZoomLevel = zoomMinEdit.value
        wmsConfig.maxZoomLevel = zoomMaxEdit.value
        wmsConfig.isTransparent = overlaySwitch.isChecked

        val layer = mgr.insertWmsLayer(ctx, wmsConfig, wmsLayerParams)
        // The view model receives the stored layer before the callback reports the wizard as
        // finished.
        viewModel.setLayer(layer)
        cb(ProcessResult(isValid = true, isFinished = true))
    }

    override fun onProceed() {
        // The name is prefilled only when both earlier steps produced data, and it overwrites any
        // text already typed.
        if (viewModel.layer != null && viewModel.capabilities != null) {
            val defaultName = getDefaultName()
            layerNameEdit.setText(defaultName)
        }
    }

    /**
     * Tries the layer names first, then the service title, then the no_results text. For example,
     * blank layer names and a service title of "Roads" give "Roads".
     */
    private fun getDefaultName(): String {
        val wmsLayer = viewModel.layer?.getLayerNames()
        if (wmsLayer != null && !wmsLayer.isBlank()) {
            return wmsLayer
        }
        val capabilities = viewModel.capabilities ?: return getString(R.string.no_results)
        val serviceTitle = capabilities.service?.title
        if (serviceTitle != null && !serviceTitle.isBlank()) {
            return serviceTitle
        }
        return getString(R.string.no_results)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_save_wms_layer, container, false)

        layerNameEdit = root.findViewById(R.id.edit_maplayer_title)
        // The max-age field from the shared layout is hidden on this page.
        root.findViewById<TextInputEditText>(R.id.edit_maplayer_max_age).visibility = View.GONE
        zoomMinEdit = root.findViewById(R.id.edit_maplayer_zoom_min)
        zoomMinEdit.minVal = minZoomLimit
        zoomMinEdit.maxVal = maxZoomLimit
        zoomMinEdit.value = minZoomLimit

        zoomMaxEdit = root.findViewById(R.id.edit_maplayer_zoom_max)
        zoomMaxEdit.minVal = minZoomLimit
        zoomMaxEdit.maxVal = maxZoomLimit
        zoomMaxEdit.value = maxZoomLimit

        // Raising the minimum to 8 makes 8 the lower bound of the max field, and lowering the
        // maximum to 12 caps the min field at 12, so the range stays ordered.
        zoomMinEdit.valueChangedListener = (object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(value: Int) {
                zoomMaxEdit.minVal = value
            }
        })

        zoomMaxEdit.valueChangedListener = (object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(value: Int) {
                zoomMinEdit.maxVal = value
            }
        })

        val overlayVal = root.findViewById<TextView>(R.id.overlay_val)
        overlaySwitch = root.findViewById(R.id.layer_overlay_enabled)
        overlaySwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // The label changes only when the switch changes, so its first text comes from the
                // layout.
                overlayVal.setText(if (isChecked) R.string.bool_TRUE else R.string.bool_FALSE)
            }
        })

        return root

    }

}
