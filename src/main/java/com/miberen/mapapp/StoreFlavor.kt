package com.miberen.mapapp

/**
 * The app stores the app is built for.
 */
enum class StoreFlavor {
    GOOGLE,
    AMAZON,
    HUAWEI,
    XIAOMI
}
