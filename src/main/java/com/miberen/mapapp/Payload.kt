package com.miberen.mapapp

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * A store product together with the user's purchase of it (null if not purchased).
 */
class Payload(val productDetails: ProductDetails, val purchase: Purchase?)
