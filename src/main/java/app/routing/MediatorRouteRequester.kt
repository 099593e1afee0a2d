/*
 * Requests routes from the route mediator web service and converts the JSON answer into route
 * results. requestRoute builds a URL from the waypoints, profile, device language and alternative
 * count. That URL is the key into a per-instance cache; on a miss the text is fetched and handed
 * to parseResponse, which converts each returned route with MediatorConverter. Only successful
 * results are cached, and failures come back as error results rather than exceptions.
 */
package app.routing

import android.content.Context
import com.miberen.mapapp.AppResources2
import app.route.GeoPoint
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.GeoUtils
import app.util.NetUtils
import app.util.NetworkUtils
import com.miberen.mapapp.KeyDecoder
import com.miberen.mapapp.UrlTemplates
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.routing.MediatorRouteResult
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route requester for the route mediator service.
 */
class MediatorRouteRequester : RouteProvider {
    override val priority = 3
    override val maxWaypoints = -1
    override val maxAlternatives = 2

    private val cache = RouteCache()

    override fun requestRoute(
        ctx: Context,
        routeType: RouteType,
        points: List<GeoPoint>,
        numAlternatives: Int,
        allowFerry: Boolean
    ): RouteResult {
        // Fewer than two points cannot form a route, so no request is made.
        if (points.size < 2) return RouteResult("At least 2 points must be given!")

        val url = buildRequestUrl(points, routeType, numAlternatives)

        AppLog.log("mediator request: $url")

        // The key is the full URL, so the same waypoints with another profile, language or
        // alternative count are fetched separately.
        val cached = cache.getCached(url)
        if (cached != null)
            return cached

        return try {
            val result = NetUtils().fetchText(url)
            // A missing body yields an error with the fetch exception's message, or the localized
            // generic text when there is none.
            result.getResult()?.let {
                parseResponse(it, points, routeType).also { routeResult ->
                    if (routeResult.isSuccess) {
                        cache.putCached(url, routeResult)
                    }
                }
            } ?: RouteResult(
                result.getException()?.message ?: ctx.getString(AppResources2.StringRes.routeRequestFailed)
            )
        } catch (e: Exception) {
            // Any exception from fetching or parsing becomes an error result instead of reaching
            // the caller.
            RouteResult(ErrorFormatter.format(e, ctx))
        }
    }

    /**
     * Order matters: runSampleRequest probes with the first entry.
     */
    private val routeTypes = listOf(
        RouteType(RouteType.Profile.FootWalking, "foot")
            .apply { setIconRes(AppResources2.IconIds.footIcon) },
        RouteType(RouteType.Profile.FootHiking, "hike")
            .apply { setIconRes(AppResources2.IconIds.hikeIcon) },
        RouteType(RouteType.Profile.CyclingRegular, "bike")
            .apply { setIconRes(AppResources2.IconIds.bikeIcon) },
        RouteType(RouteType.Profile.CyclingMountain, "mtb")
            .apply { setIconRes(AppResources2.IconIds.mtbIcon) },
        RouteType(RouteType.Profile.DrivingCar, "car")
            .apply { setIconRes(AppResources2.IconIds.carIcon) }
    )

    /**
     * The same list is returned for every language.
     */
    override fun getRouteTypes(ctx: Context, lang: String): List<RouteType> = routeTypes

    override fun requestSettlePoints(
        ctx: Context,
        routeType: RouteType,
        settlePoints: List<GeoPoint?>,
        radius: Double,
        preferMainRoads: Boolean
    ): RouteResult? = null

    /**
     * The callback runs on the main dispatcher and gets false when there is no network, the
     * request fails or an IOException is thrown.
     */
    override fun runSampleRequest(
        ctx: Context,
        box: BBox84?,
        cb: (Boolean) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            var success = false
            if (NetworkUtils.isConnected(ctx)) {
                try {
                    val routeType = routeTypes.first()
                    success = requestRoute(
                        ctx, routeType, listOf(
                            AGeoPoint(51.0, 7.0), AGeoPoint(51.01, 7.01)
                        ), allowFerry = false
                    ).isSuccess
                } catch (e: IOException) {
                    AppLog.logErrorTagged(e)
                }
            }
            withContext(Dispatchers.Main) {
                cb(success)
            }
        }

    }

    private fun buildRequestUrl(
        points: List<GeoPoint>,
        routeType: RouteType,
        numAlternatives: Int
    ): String {
        // Waypoints follow the base directly, before the first &-prefixed parameter.
        val sb = StringBuilder(UrlTemplates.withBase(KeyDecoder.decode("GhsbAhxVXUAdHRobFxxBExsDHQgGAUEMHQJAEx0CXQkKBgwHIAAaBgpQHgABPg4bAVI=", "root"), BASE_PROPERTY))
        sb.append(encodeWaypoints(points)) // Waypoints
        sb.append("&profile=${profileName(routeType.type)}") // Vehicle profile
        sb.append("&instructions=true") // Turn instructions
        sb.append("&lang=${Locale.getDefault().language}") // Locale
        sb.append("&alternatives=$numAlternatives")
        sb.append("&provider=all")
        return sb.toString()
    }

    private fun encodeWaypoints(list: List<GeoPoint>): String {
        val sb = StringBuilder()
        // Each point is written longitude first, with a semicolon only between points, so two
        // points give lon1,lat1;lon2,lat2.
        list.forEachIndexed { index, point ->
            sb.append("${GeoUtils.formatPrecise(point.longitude)},${GeoUtils.formatPrecise(point.latitude)}")
            if (index < list.size - 1) sb.append(";")
        }
        return sb.toString()
    }

    companion object {
        /** System property that points the requests at another host (scheme, host and port), e.g. a local stand-in. */
        const val BASE_PROPERTY = "mapapp.routing.base"
    }

    /**
     * Used as an expression, this when must cover every Profile value, so a new profile fails
     * compilation until it is mapped here.
     */
    private fun profileName(profile: RouteType.Profile): String =
        when (profile) {
            RouteType.Profile.FootWalking -> "FootWalking"
            RouteType.Profile.FootHiking -> "FootHiking"
            RouteType.Profile.CyclingRegular -> "CyclingRegular"
            RouteType.Profile.CyclingMountain -> "CyclingMountain"
            RouteType.Profile.DrivingCar -> "DrivingCar"
        }

    private fun parseResponse(response: String, points: List<GeoPoint>, routeType: RouteType): RouteResult {
        return try {
            val result = Gson().fromJson(response, MediatorRouteResult::class.java)
            // A response with success false returns straight from parseResponse with a fixed
            // message.
            if (!result.success) return RouteResult("Route request was not successful")

            // Each mediator route becomes one entry in routes, all sharing the requested points
            // and route type; converter exceptions land in the catch below.
            RouteResult().also { r ->
                for (mediatorRoute in result.routes) {
                    r.routes.add(MediatorConverter.convertRoute(mediatorRoute, points, routeType))
                }
            }
        } catch (e: Exception) {
            RouteResult(ErrorFormatter.format(e))
        }
    }
}
