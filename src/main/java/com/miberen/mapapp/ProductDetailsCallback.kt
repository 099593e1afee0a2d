package com.miberen.mapapp

/**
 * Gets the store's product details (with the user's purchase of each, if any).
 */
interface ProductDetailsCallback {
    fun onResult(result: MutableList<Payload>?)

    fun onError(message: String)
}
