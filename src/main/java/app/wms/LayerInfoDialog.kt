/*
 * Shows a dialog with WMS service and layer metadata loaded from a capabilities URL given in the
 * fragment arguments. onCreateView binds the views and applies the hide flags from the arguments.
 * When a capabilities URL is present, it then starts loadCapabilities on a main-thread coroutine
 * scope. The download runs on the IO dispatcher, and the results go into the text views through
 * setHtmlText, with findLayerCaps choosing which layer to show. The view switcher moves to its
 * second child once loading ends, and onDestroyView cancels any pending load.
 */
package app.wms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.R.layout as LayoutIds
import com.miberen.mapapp.R.id as ViewIds
import app.util.HtmlHelper
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LayerInfoDialog : DialogFragment() {

    /**
     * Argument keys that callers put into the fragment arguments bundle before the dialog is
     * shown; they are read only in onCreateView.
     */
    companion object {
        const val KEY_HIDE_SERVICE_GROUP = "hideServiceGroup"
        const val KEY_HIDE_NAMES = "hideNames"
        const val KEY_HIDE_LAYER_CRS = "hideLayerCRS"
        const val KEY_LAYER_ID = "layerId"
        const val KEY_CAPS_URL = "capsUrl"
    }


    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var groupService: TitledGroupView
    private lateinit var containerServiceName: View
    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceAccessConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContactMail: TextView
    private lateinit var groupLayer: TitledGroupView
    private lateinit var containerLayerName: View
    private lateinit var tvLayerName: TextView
    private lateinit var tvLayerTitle: TextView
    private lateinit var tvLayerAbstract: TextView
    private lateinit var containerLayerCRS: View
    private lateinit var tvLayerCRS: TextView

    /**
     * The layer to show; a null id, or an id not found in the capabilities, makes findLayerCaps
     * fall back to the root layer.
     */
    private var layerId: String? = null

    private var hideNames = false

    /**
     * Read once from the arguments and checked again after loading, so the service fields are not
     * filled when the group is hidden.
     */
    private var hideServiceGroup = false
    private var hideLayerCRS = false

    /**
     * Runs on the main thread so results can update views directly; it is not tied to the fragment
     * lifecycle, which is why onDestroyView cancels its children.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(LayoutIds.dialog_layer_info, container, false)

        viewSwitcher = view.findViewById(ViewIds.view_switcher)
        groupService = view.findViewById(ViewIds.group_service)
        containerServiceName = view.findViewById(ViewIds.container_service_name)
        tvServiceName = view.findViewById(ViewIds.tv_service_name)
        tvServiceTitle = view.findViewById(ViewIds.tv_service_title)
        tvServiceAbstract = view.findViewById(ViewIds.tv_service_abstract)
        tvServiceAccessConstraints = view.findViewById(ViewIds.tv_service_access_constraints)
        tvServiceFees = view.findViewById(ViewIds.tv_service_fees)
        tvServiceContactMail = view.findViewById(ViewIds.tv_service_contact_mail)

        groupLayer = view.findViewById(ViewIds.group_layer)
        containerLayerName = view.findViewById(ViewIds.container_layer_name)
        tvLayerName = view.findViewById(ViewIds.tv_layer_name)
        tvLayerTitle = view.findViewById(ViewIds.tv_layer_title)
        tvLayerAbstract = view.findViewById(ViewIds.tv_layer_abstract)
        containerLayerCRS = view.findViewById(ViewIds.container_layer_crs)
        tvLayerCRS = view.findViewById(ViewIds.tv_layer_crs)

        // Without arguments nothing is hidden and no load starts, so the switcher stays on its
        // first child.
        arguments?.also {
            hideServiceGroup = it.getBoolean(KEY_HIDE_SERVICE_GROUP, false)
            if (hideServiceGroup) groupService.visibility = View.GONE

            hideNames = it.getBoolean(KEY_HIDE_NAMES, false)
            // Only the containers are hidden; loadCapabilities still writes the name text views.
            if (hideNames) {
                containerServiceName.visibility = View.GONE
                containerLayerName.visibility = View.GONE
            }

            hideLayerCRS = it.getBoolean(KEY_HIDE_LAYER_CRS, false)
            if (hideLayerCRS) containerLayerCRS.visibility = View.GONE

            layerId = it.getString(KEY_LAYER_ID)
            // Loading starts only when a URL is given; layerId is set just above, so it is ready
            // when the coroutine picks the layer after the fetch.
            it.getString(KEY_CAPS_URL)?.also { url ->
                loadCapabilities(url)
            }
        }

        return view
    }

    override fun onDestroyView() {
        // cancelChildren stops a pending load so it does not write into views that are gone. The
        // scope itself stays active, so a later onCreateView can launch again.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun loadCapabilities(url: String) {
        scope.launch {
            // The capabilities reader runs on the IO dispatcher, and the rest of the coroutine
            // resumes on the main thread.
            val capsInfo = withContext(Dispatchers.IO) {
                val capsReader = WmsCapabilitiesReader()
                capsReader.fetchCapabilities(url)
            }

            // A null result leaves every field at its layout default, but the view still switches
            // below.
            capsInfo?.also { caps ->
                if (!hideServiceGroup) {
                    caps.service?.also { serviceInfo ->
                        setHtmlText(tvServiceName, serviceInfo.name, false)

                        setHtmlText(tvServiceTitle, serviceInfo.title, false)

                        // The abstract and the following free-text fields are rendered as HTML,
                        // while name and title are set as plain text.
                        setHtmlText(tvServiceAbstract, serviceInfo.abstractText, true)

                        setHtmlText(tvServiceAccessConstraints, serviceInfo.accessConstraints, true)

                        setHtmlText(tvServiceFees, serviceInfo.fees, true)

                        setHtmlText(tvServiceContactMail, serviceInfo.contactMail, true)
                    }
                }

                // A null layer hides the whole layer group.
                findLayerCaps(caps, layerId)?.also { layer ->
                    setHtmlText(tvLayerName, layer.name, false)
                    setHtmlText(tvLayerTitle, layer.title, false)

                    setHtmlText(tvLayerAbstract, layer.abstractText, true)

                    if (!hideLayerCRS) {
                        // joinFormats gives one string for the CRS field, which is not written
                        // when that row is hidden.
                        setHtmlText(tvLayerCRS, layer.joinFormats(), false)
                    }

                } ?: run {
                    groupLayer.visibility = View.GONE
                }

            }

            // Reached once the fetch returns, with or without capabilities.
            viewSwitcher.displayedChild = 1
        }
    }

    /**
     * With an id, returns the matching layer from findLayer, else the root layer; with no id,
     * returns the root layer. Returns null when capabilities has no capability part.
     */
    private fun findLayerCaps(capsInfo: WmsCapabilities, layerId: String?): WmsCapabilities.Capability.Layer? {
        val caps = capsInfo.capability ?: return null

        return if (layerId != null) {
            caps.findLayer(layerId) ?: caps.rootLayer
        } else {
            caps.rootLayer
        }
    }

    private fun setHtmlText(tv: TextView, txt: String?, fromHtml: Boolean = false) {
        // The no_value string is passed as the fallback shown when the text is missing.
        val defaultTxt = getString(StringIds.no_value)
        HtmlHelper.setTextOrDefault(tv, txt, defaultTxt, fromHtml)
    }
}
