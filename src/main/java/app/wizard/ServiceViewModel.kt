package app.wizard

import androidx.lifecycle.ViewModel
import app.wms.WmsCapabilities
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.manager.DbLayerManager

/**
 * State shared by the pages of the WMS wizard (WmsWizardFragment): the capabilities URL and document,
 * the preview layer of the selected WMS layers, its parameters, and the layer stored at the end.
 */
class ServiceViewModel : ViewModel() {

    /** The URL the user typed (the capabilities request is built from it). */
    var capsUrl: String? = null
        private set

    /** The parsed capabilities. */
    var capabilities: WmsCapabilities? = null
        private set

    /** The preview layer of the layers page, attached when the user moves on. */
    private var mapState: CustomWMSTiledMapLayer? = null

    /** The parameters of the WMS layer being built. */
    var wmsTileSource: CustomWMSTiledMapLayer.WmsLayerParams? = null

    val layerParams: CustomWMSTiledMapLayer.WmsLayerParams?
        get() = wmsTileSource

    /** The WMS layer being built. */
    val layer: CustomWMSTiledMapLayer?
        get() = mapState

    /** The row stored in layers.db by the last page. */
    var layerInfo: DbLayerManager.LayerInfo? = null
        private set

    fun setUrl(url: String) {
        capsUrl = url
    }

    fun setCapabilities(caps: WmsCapabilities) {
        capabilities = caps
    }

    /** The GetMap URL of the service: the GetMap href of the capabilities, else the typed URL without query. */
    val mapUrl: String?
        get() = capabilities?.capability?.getMapUrl() ?: capsUrl?.let { app.wms.WmsUtil.stripQuery(it) }

    /** Does the service offer a layer in a projection the app can draw? */
    val isProjectionSupported: Boolean
        get() = capabilities?.capability?.getSupportedFormats() != null

    fun attachMapState(layer: CustomWMSTiledMapLayer) {
        mapState = layer
    }

    fun setLayer(info: DbLayerManager.LayerInfo?) {
        layerInfo = info
    }
}
