/*
 * Answers route requests through the bound service, caching each successful result by a key built
 * from the request. For each alternative index it sends one Bundle request, parses the GPX reply
 * with GpxRouteParser, labels the route and collects it.
 */
package app.routing

import android.content.Context
import android.os.Bundle
import app.route.GeoPoint
import com.miberen.mapapp.model.BBox84
import app.route.RouteResult
import app.util.AppLog
import app.util.ErrorFormatter

class BRouterEngine(ctx: Context) : BRouterConnection(ctx), RouteProvider {

    override val priority = 2

    override val maxWaypoints: Int = 10

    override val maxAlternatives: Int = 2

    private val cache = RouteCache()

    override fun getRouteTypes(ctx: Context, lang: String) = RouteUtils.routeTypes

    override fun requestRoute(
        ctx: Context,
        routeType: RouteType,
        points: List<GeoPoint>,
        numAlternatives: Int,
        calcElevation: Boolean
    ): RoutingResult {
        // Copied to a local so a disconnect during the call cannot turn it null between the check
        // and the requests.
        val service = service
        if (service == null) {
            return RoutingResult("BRouter service not connected")
        }

        // The builder's URL has a fixed alternativeidx=0 and no vehicle, so both are appended to
        // keep keys for different counts and vehicles apart.
        val url = BRouterUrlBuilder.buildUrl(routeType, points) + "|alt=$numAlternatives|v=${routeType.vehicle}"

        val cachedRoute = cache.getCached(url)
        if (cachedRoute != null) {
            return cachedRoute
        }

        try {
            val lats: DoubleArray = points.map { it.latitude }.toDoubleArray()
            val lons: DoubleArray = points.map { it.longitude }.toDoubleArray()


            val params = Bundle()
            params.putInt("fast", 0)
            params.putString("trackFormat", "gpx")
            params.putInt("timode", 3)
            params.putString("v", routeType.vehicle)
            routeType.profile?.also {
                params.putString("profile", it)
            }
            params.putDoubleArray("lats", lats)
            params.putDoubleArray("lons", lons)

            val results = mutableListOf<RouteResult>()

            var errorMsg: String? = null

            // A count of 0 still sends one request, and 2 sends alternativeidx 0 and 1 on the same
            // Bundle. A negative count sends none and ends in the generic error below.
            for (i in 0 until numAlternatives.let { if (it == 0) 1 else it }) {
                params.putInt("alternativeidx", i)
                // A null reply is skipped, and a reply without a route overwrites errorMsg. Only
                // the last failure is kept, and it is dropped if any alternative succeeded.
                service.request(params)?.also { result ->
                    GpxRouteParser(points).parse(result).let { res ->
                        res.route?.let { r ->
                            r.routeInfo.endLabel = routeType.type.value
                            // This is the same string as the provider id given in
                            // BingProviderInfo.
                            r.routeInfo.startLabel = "brouter_offline"
                            results.add(r)
                        } ?: run {
                            errorMsg = res.errorMessage
                        }
                    }
                }
            }

            if (results.isEmpty()) {
                return RoutingResult(errorMsg ?: "An error occurred")
            }

            // Only results with at least one route are cached, so errors are requested again on
            // the next call.
            return RoutingResult().apply {
                results.forEach { route ->
                    routes.add(route)
                }
            }.also { r ->
                cache.putCached(url, r)
            }
        } catch (e: Exception) {
            AppLog.e(e)
            return RoutingResult(ErrorFormatter.format(e))
        }
    }

    override fun requestSettlePoints(ctx: Context, routeType: RouteType, settlePoints: List<GeoPoint?>, proximity: Double, calcElevation: Boolean): RoutingResult? {
        // Not supported
        return null
    }

    /**
     * Reports success at once without contacting the service, and box is ignored.
     */
    override fun runSampleRequest(ctx: Context, box: BBox84?, cb: (Boolean) -> Unit) {
        cb.invoke(true)
    }

}
