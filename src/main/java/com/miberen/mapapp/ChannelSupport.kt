package com.miberen.mapapp

/**
 * Called by a service before it creates its notification channel (the download service). The caller creates the
 * channel itself; the platform (API 26+, checked by the caller) needs nothing prepared beforehand.
 */
object ChannelSupport {
    fun setup() {}
}
