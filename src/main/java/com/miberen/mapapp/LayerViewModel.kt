/*
 * Tracks billing readiness and the unlock state, and uses them to decide whether layer prompts and
 * hints appear. Init creates a billing overlay. When its initialization reports back, init sets
 * ready, reads layerLoaded from isProUnlocked and registers the model as a purchase listener. A
 * purchase change that newly sets bit 256 marks the layer as loaded and posts true to
 * infoLiveData. onCleared removes the listener only if that registration happened. zoomLevel is
 * set from outside and read by canShowHints.
 */
package com.miberen.mapapp

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.util.Flags

class LayerViewModel(app: Application) : AndroidViewModel(app), BillingTypes.PurchaseListener {

    /**
     * Stays false until the billing callback arrives, and after it when the status is ERROR.
     */
    private var ready: Boolean = false
    var layerLoaded: Boolean = false
    var pendingFix: Boolean = false

    var shouldZoomTo: AGeoPoint? = null

    var zoomLevel: Int = 0
    var autoCenter: Boolean = false

    /**
     * Set only inside the init callback, so onCleared skips removal if initialization never
     * reported back.
     */
    private var registered: Boolean = false

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private var liveData = MutableLiveData<Any>()
    private val appSpecifics: LayerProvider = MapAppSpecificsProvider.get(app.applicationContext)

    val infoLiveData = MutableLiveData(false)

    init {
        val ctx = app.applicationContext
        val billing = MapAppSpecificsProvider.get(ctx).createOverlay(app)
        billing.initialize(app, object : BillingTypes.InitListener {
            override fun onInitResult(initResult: BillingTypes.InitResult) {
                // Any status other than ERROR counts as ready.
                ready = initResult.status != BillingTypes.InitResult.Status.ERROR

                layerLoaded = billing.isProUnlocked(ctx)
                billing.purchaseListeners().add(this@LayerViewModel)
                registered = true
            }
        })
    }

    override fun onPurchaseStateChanged(oldFlags: Int, newFlags: Int) {
        // Only a change of bit 256 from unset to set counts; a bit that stays set or gets cleared
        // changes nothing, and postValue may be called from any thread.
        if (!Flags.hasFlag(oldFlags, 256) && Flags.hasFlag(newFlags, 256)) {
            layerLoaded = true
            infoLiveData.postValue(true)
        }
    }

    /**
     * Shows the plain prompt and returns true only when the layer is not loaded and its class name
     * is in tileCacheClassNames; otherwise it returns false without showing anything.
     */
    fun shouldShowLayerInfo(act: FragmentActivity, layerInfo: DbLayerManager.LayerInfo): Boolean {
        if (!layerLoaded) {
            if (appSpecifics.tileCacheClassNames.contains(layerInfo.className)) {
                AppHelper.showPlainPrompt(act)
                return true
            }
        }

        return false
    }

    fun canShowHints(): Boolean {
        val res = getApplication<Application>().applicationContext.resources
        val minZoomRequired = res.getInteger(R.integer.app_best_zoom_level)
        // The zoom must be strictly above the resource value: with a best zoom of 14, zoom 14
        // returns false and zoom 15 returns ready && !layerLoaded.
        if (zoomLevel > minZoomRequired) {
            return ready && !layerLoaded
        }
        return false
    }

    override fun onCleared() {
        super.onCleared()
        if (registered) {
            val application = getApplication<Application>()
            MapAppSpecificsProvider.get(application.applicationContext).createOverlay(application).purchaseListeners().remove(this)
        }
    }

    companion object
}
