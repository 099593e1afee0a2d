package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the app's feature/billing managers: which features (bit flags) are enabled for free, on trial
 * and in the pro version, and whether the pro version has been purchased.
 *
 * @param freeFeatures the features enabled without any purchase.
 * @param trialFeatures the features enabled on trial.
 * @param proFeatures the features the pro version enables.
 */
abstract class BillingTypes(
    protected val freeFeatures: Int,
    protected val trialFeatures: Int,
    protected val proFeatures: Int
) {

    private val purchaseListeners = CopyOnWriteArrayList<PurchaseListener>()

    private var proSku: String? = null

    /**
     * Connect to the store; the [listener] gets the result once the purchases are known.
     */
    abstract fun initialize(application: Application, listener: InitListener?)

    /**
     * Whether the store (billing service) can be used on this device.
     */
    abstract fun isBillingAvailable(ctx: Context): Boolean

    /**
     * Whether the pro version has been purchased.
     */
    abstract fun isProUnlocked(ctx: Context): Boolean

    /**
     * Whether the given feature [flag] is enabled; the base knows the free features only.
     */
    open fun isEnabledFor(ctx: Context, flag: Int): Boolean {
        return freeFeatures hasFlag flag
    }

    /**
     * Whether the pro features are active.
     */
    fun isActive(ctx: Context): Boolean = isProUnlocked(ctx)

    /**
     * Whether the premium features are unlocked, i.e. the pro version has been purchased.
     */
    fun isUnlocked(ctx: Context): Boolean = isProUnlocked(ctx)

    fun purchaseListeners(): MutableList<PurchaseListener> = purchaseListeners

    /** The subscription offered besides the pro version (none: the settings show no subscription entry). */
    open fun getOverlayConfig(): Any? = null

    /** The SKU of that subscription, for the store's subscription page (ManageCurrentSubscriptionActivity): none. */
    open fun subscriptionId(): String? = null

    /**
     * The SKU of the owned product that enables the pro version but has not been processed yet.
     */
    open fun setProSku(sku: String?) {
        proSku = sku
    }

    /**
     * Result of an activity the store started; the billing library reports purchases to its listener,
     * so nothing is handled here by default.
     */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    open fun onPause() {}

    open fun onDestroy() {
        purchaseListeners.clear()
    }

    /**
     * Release the store connection.
     */
    fun release() {
        onPause()
        onDestroy()
    }

    protected infix fun Int.hasFlag(flag: Int): Boolean = (this and flag) == flag

    /**
     * Gets the result of [initialize].
     */
    interface InitListener {
        fun onInitResult(initResult: InitResult)
    }

    /**
     * Result of connecting to the store.
     */
    class InitResult(val status: Status, val message: String? = null) {
        enum class Status { OK, FALLBACK, ERROR }

        override fun toString(): String = "InitResult($status, $message)"
    }

    enum class PurchaseStatus { Pending, Pro, Free }

    /**
     * Gets the changes of the purchased feature flags.
     */
    interface PurchaseListener {
        fun onPurchaseStateChanged(oldFlags: Int, newFlags: Int)
    }
}
