/*
 * Registers the provider under the id brouter_offline, creates a new BRouterEngine per
 * createRequester call and always reports itself enabled.
 */
package app.routing

import android.content.Context

class BingProviderInfo : RouteProvider2("brouter_offline", "BRouter offline") {


    override fun createRequester(ctx: Context, locale: String?): RouteProvider? {
        return BRouterEngine(ctx)
    }

    override fun isEnabled() = supportsOffline

    companion object {
        private const val supportsOffline = true
    }
}
