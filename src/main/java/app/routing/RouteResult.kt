/*
 * Carries either routes or an error message; the chosen constructor fixes isSuccess, and routes
 * start empty either way.
 */
package app.routing

typealias RoutingResult = RouteResult

class RouteResult {
    val routes: ArrayList<app.route.RouteResult> = ArrayList()
    val isSuccess: Boolean
    val errorMessage: String?

    constructor() {
        isSuccess = true
        errorMessage = null
    }

    constructor(errorMsg: String) {
        isSuccess = false
        errorMessage = errorMsg
    }
}
