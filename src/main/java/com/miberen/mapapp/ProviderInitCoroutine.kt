/*
 * Suspending task that calls the provider manager's initialize and returns its Boolean result
 * unchanged.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

class ProviderInitCoroutine(
    private val activity: TileMapActivity
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return activity.providerManager.initialize()
    }
}
