package com.miberen.mapapp;

/**
 * Holds the store vendor setting.
 *
 */
public final class ProviderSettings {

    public static final ProviderSettings INSTANCE = new ProviderSettings();

    /**
     * Fixed to GOOGLE; this class offers no way to change it.
     */
    private static StoreVendor provider = StoreVendor.GOOGLE;

    /**
     * @return The store vendor to use.
     */
    public final StoreVendor getProvider(){
        return provider;
    }

    private ProviderSettings() {
    }

}
