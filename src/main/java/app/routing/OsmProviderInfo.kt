/*
 * Registers the mediator provider and returns a new MediatorRouteRequester per call, ignoring the
 * locale.
 */
package app.routing

import android.content.Context

class OsmProviderInfo : RouteProvider2("miberen_route_mediator", "Example Routemediator") {

    override fun createRequester(ctx: Context, locale: String?): RouteProvider? {
        return MediatorRouteRequester()
    }
}
