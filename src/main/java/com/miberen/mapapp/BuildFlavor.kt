package com.miberen.mapapp

/**
 * The store flavour of this build. This build uses Google Play billing (see AbstractBillingManager),
 * so it is the Google Play flavour.
 */
object BuildFlavor {

    private val PROVIDER = StoreFlavor.GOOGLE

    @JvmStatic
    fun getProvider(): StoreFlavor = PROVIDER
}
