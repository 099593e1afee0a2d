package com.miberen.mapapp

import android.content.Context

/**
 * Ads stand-in for the sheets (`AdManagerProvider.get(ctx).prepare()`): this build shows no interstitial ads, so
 * there is nothing to load ahead.
 */
object AdManagerProvider {

    fun get(ctx: Context?): AdManagerProvider = this

    fun prepare() {}
}
