/*
 * Holds either a parsed route or an error message, and each constructor sets exactly one of them
 * while the other stays null.
 */
package app.routing

import app.route.RouteResult

class RouteResult2 {

    constructor(route: RouteResult) {
        this.route = route
        this.errorMessage = null
    }

    constructor(errMsg: String) {
        this.route = null
        this.errorMessage = errMsg
    }

    val route: RouteResult?
    val errorMessage: String?
}
