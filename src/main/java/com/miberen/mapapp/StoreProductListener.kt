package com.miberen.mapapp

import android.content.Context
import com.android.billingclient.api.ProductDetails

/**
 * Texts the store list shows for a product: its price and, while it is not owned, its purchase state.
 */
object StoreProductListener {

    /**
     * The store's formatted price of the product; for a subscription the price of its recurring phase.
     */
    fun getPriceText(ctx: Context, pd: ProductDetails): CharSequence {
        pd.oneTimePurchaseOfferDetails?.let { return it.formattedPrice }
        // Earlier pricing phases of the offer hold trial or introductory prices. Without an offer
        // or phases the price shows as unknown.
        val phase = pd.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
            ?: return ctx.getString(R.string.c_i_price_unknown)
        return phase.formattedPrice
    }

    /**
     * The state of a product the user does not own.
     */
    fun getStatusText(ctx: Context, pd: ProductDetails): CharSequence {
        // Same value as BillingClient.ProductType.SUBS. Any other type counts as a one-time
        // product.
        return if (pd.productType == "subs") {
            ctx.getString(R.string.c_i_not_subscribed)
        } else {
            ctx.getString(R.string.c_i_not_purchased)
        }
    }
}
