package com.miberen.mapapp;

/**
 * The store through which the app is distributed; ProviderSettings holds the one in use.
 */
public enum StoreVendor {
    /** Distribution using Google Play. */
    GOOGLE,
    /** Distribution using Amazon Store. */
    AMAZON,
    /** Distribution using Huawei App Gallery. */
    HUAWEI,
    /** Distribution using Xiaomi Store. */
    XIAOMI
}
