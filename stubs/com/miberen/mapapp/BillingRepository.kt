// Stand-in for the app's Google Play billing repository (com.miberen.mapapp.BillingRepository), which connects
// Play's BillingClient and reports the user's purchases. Google Play is not here: the connection "succeeds" with
// no purchases at all, so everything stays "not purchased"; product details are not available (billing
// unavailable) and no purchase flow can be started.
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

class BillingRepository private constructor(private var listener: Listener?) {

    interface Listener {
        fun onPurchasesUpdated(purchases: Set<Purchase>)

        fun onInitFinished(initResult: BillingTypes.InitResult)
    }

    /**
     * The SKUs the user owns: none.
     */
    fun purchasedSkus(): Set<String> = emptySet()

    fun dispose() {
        listener = null
    }

    /**
     * No purchase flow without Google Play: the purchases stay as they are (none).
     */
    fun launchPurchaseFlow(act: Activity, productDetails: ProductDetails) {
        listener?.onPurchasesUpdated(emptySet())
    }

    fun queryProductDetails(products: List<PurchaseInfo>, callback: ProductDetailsCallback) {
        callback.onError("billing unavailable")
    }

    companion object {
        /**
         * "Connects" and reports the result on the main thread, as the real billing client does.
         */
        fun create(app: Application, key: String, listener: Listener): BillingRepository {
            val repo = BillingRepository(listener)
            Handler(Looper.getMainLooper()).post {
                repo.listener?.onInitFinished(BillingTypes.InitResult(BillingTypes.InitResult.Status.OK))
            }
            return repo
        }
    }
}
