package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/**
 * The purchase state of the map screen: the free version until billing reports the pro version.
 * [getProState] turns true when the purchase state changes.
 */
class PurchaseViewModel(app: Application) : AndroidViewModel(app), BillingTypes.PurchaseListener {

    private val billing: BillingTypes = MapAppSpecificsProvider.get(app).createOverlay(app)

    private val proState = MutableLiveData(false)

    init {
        billing.purchaseListeners().add(this)
    }

    fun isProVersion(): Boolean = billing.isProUnlocked(getApplication())

    fun isBillingCheckNeeded(): Boolean = !isProVersion()

    fun getProState(): MutableLiveData<Boolean> = proState

    override fun onPurchaseStateChanged(oldFlags: Int, newFlags: Int) {
        proState.postValue(oldFlags != newFlags)
    }

    override fun onCleared() {
        billing.purchaseListeners().remove(this)
    }
}
