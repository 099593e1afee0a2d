/*
 * Tracks which feature flags the user has bought through a BillingRepository and reports them on
 * top of the flags the DataFileAction base already grants. initialize creates the repository once.
 * Its callbacks, onInitFinished and onPurchasesUpdated, OR each owned SKU's value from sku2fts
 * into purchasedFlags, recompute status, and notify the init listener or the purchase listeners.
 * isProUnlocked depends on initResult: before init, or after an ERROR result, it answers from
 * IabFallbackCache; otherwise it checks flag 256 through isEnabledFor. launchPurchase does nothing
 * and queryDetails reports an error until initialize has created the repository.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.BillingTypes.InitListener
import com.miberen.mapapp.BillingTypes.InitResult
import com.miberen.mapapp.BillingTypes.PurchaseStatus
import app.util.AppLog
import app.util.DialogHelper

/**
 * Basically a wrapper/maintenance for the BillingClient. Handling the connection states.
 * @param sku2fts default 'feature tokens' per SKU.
 */
abstract class AbstractBillingManager protected constructor(application: Application,
                                                            private val googlePBKey: String,
                                                            freeFeatures: Int,
                                                            trialFeatures: Int,
                                                            proFeatures: Int,
                                                            private val sku2fts: HashMap<PurchaseInfo, Int>,
                                                            private val proVersionEnablingInAppProducts: List<PurchaseInfo>)
    : DataFileAction(freeFeatures, trialFeatures, proFeatures), BillingRepository.Listener {

    /**
     * Null until initRepository runs. onDestroy disposes it but keeps the reference.
     */
    private var repository: BillingRepository? = null
    /**
     * Set only in onInitFinished. isReady and isProUnlocked treat null as "store has not answered
     * yet".
     */
    private var initResult: InitResult? = null
    /**
     * Stored by initRepository and called once, at the end of onInitFinished.
     */
    private var initListener: InitListener? = null

    private val appContext: Context = application.applicationContext

    /**
     * Bitmask of purchased flags. It starts at 0 and is only ever ORed into, so bits are never
     * removed once set.
     */
    private var purchasedFlags = 0

    /**
     * Flag to SKU. If several SKUs carry the same flag, whichever entry of the HashMap is iterated
     * last wins.
     */
    private val skuByFlag = SparseArray<String>()

    /**
     * Stays Pending until the first repository callback sets it to Pro or Free.
     */
    private var status: PurchaseStatus = PurchaseStatus.Pending

    // maps each known feature flag to the SKU that unlocks it
    init {
        for ((storeItem, fts) in sku2fts) {
            val sku = storeItem.sku
            // Only flags listed in SKU_FLAGS get an entry; other bits in a value are not mapped.
            for (flag in SKU_FLAGS) {
                if (fts hasFlag flag) {
                    skuByFlag.put(flag, sku)
                }
            }
        }
    }

    /**
     * Called by the repository with the current purchases. SKUs not in sku2fts contribute 0, so
     * they leave the mask unchanged.
     */
    override fun onPurchasesUpdated(purchases: Set<Purchase>) {
        AppLog.log("GoogleIABfm#newPurchase ${purchases.size}")

        // Snapshot taken before ORing so that listeners receive both the old mask and the new one.
        val oldFTS = purchasedFlags
        purchases.forEach {
            it.products.forEach { sku ->
                purchasedFlags = purchasedFlags or flagForSku(sku)
            }
        }

        // If init has not finished yet, isProUnlocked answers from the fallback cache rather than
        // from purchasedFlags.
        status = if (isProUnlocked(appContext)) PurchaseStatus.Pro else PurchaseStatus.Free

        purchaseListeners().forEach {
            it.onPurchaseStateChanged(oldFTS, purchasedFlags)
        }
    }

    override fun onInitFinished(initResult: InitResult) {
        AppLog.log("GoogleIABfm#iabRepoInitFinished $initResult")

        // Null when there is no repository; an empty result simply adds no flags.
        val purchases = repository?.purchasedSkus()
        if (purchases != null && purchases.isNotEmpty()) {
            purchases.forEach {
                purchasedFlags = purchasedFlags or flagForSku(it)
            }
        }

        // Must be assigned before status is computed, because isProUnlocked reads initResult and
        // would otherwise use the fallback cache.
        this.initResult = initResult

        status = if (isProUnlocked(appContext)) {
            PurchaseStatus.Pro
        } else {
            PurchaseStatus.Free
        }

        // Picks the first pro-enabling product that is owned, not yet enabled, and present among
        // the purchased SKUs. setProSku receives its SKU, or null if there is none.
        val unprocessedSkus = proVersionEnablingInAppProducts
                .filter { it.owned && !it.enabled }

        val currentSku = unprocessedSkus.firstOrNull {
            purchases?.contains(it.sku) ?: false
        }
        setProSku(currentSku?.sku)

        // Notified last, so the listener sees the updated flags, status and pro SKU.
        initListener?.onInitResult(initResult)
    }

    /**
     * If the store has already answered, the stored result is replayed to the new listener at
     * once. Otherwise a repository is created and the listener is kept for onInitFinished.
     */
    override fun initialize(application: Application, listener: InitListener?) {
        val r = initResult
        synchronized(this) {
            if (repository != null && r != null) {
                listener?.onInitResult(r)
            } else {
                initRepository(application, googlePBKey, listener)
            }
        }
    }

    /**
     * Flags granted by the base class win first; only then are purchases consulted.
     */
    override fun isEnabledFor(ctx: Context, flag: Int): Boolean {
        if (super.isEnabledFor(ctx, flag)) return true

        return purchasedFlags hasFlag flag
    }

    open fun getSkuFlag(ctx: Context, sku: String): Int = -1

    /** Whether the store has answered [initialize] (ProVersionChecker). */
    fun isReady(ctx: Context): Boolean = initResult != null

    /** Whether the feature [flag] has been purchased (ProVersionChecker asks for 256, the pro version). */
    fun isPurchased(ctx: Context, flag: Int): Boolean = purchasedFlags hasFlag flag

    /**
     * Check if in App Billing is supported.
     *
     * @param ctx The current context
     * @return `true` if supported.
     */
    override fun isBillingAvailable(ctx: Context): Boolean {
        // Billing counts as available when at least one service of the store package resolves for
        // this bind action.
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.`package` = "com.android.vending"
        val resolved = ctx.packageManager.queryIntentServices(serviceIntent, 0)
        return resolved.isNotEmpty()
    }

    override fun isProUnlocked(ctx: Context): Boolean {
        val initResult = initResult
        // A missing or failed init result means the live purchase state cannot be trusted, so a
        // recent cached entry decides instead.
        return if (initResult == null || initResult.status == InitResult.Status.ERROR) {
            IabFallbackCache.getInstance(ctx).hasRecentEntry()
        } else isEnabledFor(ctx, 256)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        repository?.dispose()
    }

    override fun importFromUri(act: FragmentActivity, requestCode: Int, uri: Uri?) {
        exportToUri(act, uri)
    }

    override fun exportToUri(act: FragmentActivity, uri: Uri?) {
        // The URI is passed under "market_uri" only when it is non-null; otherwise the dialog gets
        // no arguments.
        val df = BaseStoreDialogFragment()
        if (uri != null) {
            val args = Bundle()
            args.putParcelable("market_uri", uri)
            df.arguments = args
        }
        DialogHelper.showDialogSafely(act, df)
    }

    fun launchPurchase(ctx: FragmentActivity, productDetails: ProductDetails) {
        repository?.launchPurchaseFlow(ctx, productDetails)
    }

    fun queryDetails(listener: ProductDetailsCallback) {
        // When the repository is null, the callback gets onError instead of silently receiving
        // nothing.
        repository?.queryProductDetails(proVersionEnablingInAppProducts, listener)
                ?: listener.onError("iab repository is null")
    }

    /**
     * Linear scan; the first entry whose sku matches is returned. For example, an item with value
     * 260 makes the result 260. Unknown SKUs give 0.
     */
    private fun flagForSku(sku: String): Int {
        for ((key, value) in sku2fts) {
            val storeItem = key
            val fts = value

            if (storeItem.sku == sku) {
                return fts
            }
        }

        return 0
    }

    /**
     * Locks the same monitor as the synchronized block in initialize; Kotlin monitors are
     * reentrant, so calling it from there does not deadlock.
     */
    @Synchronized
    private fun initRepository(application: Application, sku: String, listener: InitListener?) {
        initListener = listener
        // The sku parameter here receives googlePBKey from initialize.
        repository = BillingRepository.create(application, sku, this)
    }

    companion object {
        /**
         * Flags checked when building skuByFlag. Their order only affects the order in which
         * entries are put.
         */
        private val SKU_FLAGS = listOf(2, 4, 64, 1024, 1, 16, 32, 8, 256, 128, 512, 32768)
    }
}
