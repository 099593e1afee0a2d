package app.routing

import android.content.Context

abstract class RouteProvider2(val id: String, val label: String) {
    open val isEnabled: Boolean = false

    abstract fun getRouteRequester(context: Context, lang: String? = null): RouteProvider
}
