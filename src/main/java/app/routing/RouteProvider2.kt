/*
 * Names a routing provider and creates its requester; disabled unless isEnabled is overridden.
 */
package app.routing

import android.content.Context

abstract class RouteProvider2(val id: String, val label: String) {
    open fun isEnabled(): Boolean = false

    abstract fun createRequester(ctx: Context, locale: String? = null): RouteProvider?
}
