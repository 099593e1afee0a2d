/*
 * Writes a route's new name and description through the fragment's route manager and returns the
 * manager's Boolean result.
 */
package com.miberen.mapapp

import android.content.ContentValues
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine for updating the route's name and description.
 */
internal class UpdateRouteCoroutine(
    private val fragment: RouteListFragment,
    private val routeId: Long,
    private val nameAndDesc: Array<String>
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val cv = ContentValues()
        // Index 0 is stored as "name" and index 1 as "desc". An array shorter than two throws
        // ArrayIndexOutOfBoundsException.
        cv.put("name", nameAndDesc[0])
        cv.put("desc", nameAndDesc[1])

        return fragment.routeMan.updateRouteValues(routeId, cv)
    }
}
