package com.miberen.mapapp

/** The store the app was distributed through, as [ProviderSettings] holds it. */
object StoreVendorInfo {
    fun getProvider(): StoreVendor = ProviderSettings.INSTANCE.provider
}
