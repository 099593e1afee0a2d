package com.miberen.routing

/**
 * Response of the route mediator service (parsed with GSON).
 */
class MediatorRouteResult {
    var success: Boolean = false
    var routes: List<MediatorRoute> = emptyList()
}
