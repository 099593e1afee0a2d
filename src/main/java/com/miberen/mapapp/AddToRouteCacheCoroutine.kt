package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine that deletes the given routes and records their IDs in the route cache.
 */
internal class AddToRouteCacheCoroutine(
    private val fragment: RouteListFragment,
    private val ids: LongArray
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.routeMan.deleteRoutes(ids)

        // The list is created on first use. IDs are appended, so a repeated ID is stored more than
        // once.
        if (RouteCache.secondaryList == null) {
            RouteCache.secondaryList = ArrayList()
        }

        ids.forEach {
            RouteCache.secondaryList!!.add(it)
        }
    }
}
