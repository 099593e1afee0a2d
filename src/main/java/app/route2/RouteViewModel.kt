package app.route2

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import app.route.GeoPoint
import app.route.RouteResult as Route
import app.route2.RouteBuilder.Companion as RouteHelper
import app.geo.PhotonReverseGeocoder
import app.geo.reverseGeocode
import app.routing.RouteProvider
import app.routing.RouteProvider2
import app.routing.RouteResult
import app.routing.RouteType
import app.util.AppLog
import routing.ProviderRegistry
import com.miberen.mapapp.R.string as StringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for managing the routing flow.
 *
 * - Start routing (remember points for recalculation)
 * - Automatically load available route types
 * - Allow route type selection
 * - Calculate route alternatives between the points and allow selecting one of them
 */
class RouteViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {

    var provider : RouteProvider2? = null
        private set

    private var routeProvider: RouteProvider? = null
    var selectedRoute: RouteType? = null
    private var noEndPoint = false
    private lateinit var coordFormatter: LocationFormatter

    // Points used for (re)calculation
    private lateinit var startPoint: AGeoPoint
    private var endPoint: AGeoPoint? = null

    private val featureEnabled = MutableLiveData<Boolean>(false)
    val routeList = MutableLiveData<List<RouteType>>()

    // Currently selected route alternative
    val selectedRouteData = MutableLiveData<Route?>()

    // Number of alternatives available
    val alternativeCount = MutableLiveData<Int>()

    // Currently selected route index in the alternatives
    val selectedIndex = MutableLiveData<Int>(0)

    // Error message
    val errorMessage = MutableLiveData<String?>()

    // Whether alternatives have been loaded
    val alternativesAvailable = MutableLiveData<Boolean>(false)

    // Search radius in km for routing to a point
    var searchRadius = 25f
    private val strokeWidth = MutableLiveData<Float>(2.5f)
    private val maxRouteLength = MutableLiveData<Float>(50f)

    val routeResult = MutableLiveData<RouteResult?>()

    val startName = MutableLiveData<String?>()
    val endName = MutableLiveData<String?>()

    private val prefs: SharedPreferences
    private var listening = false

    // Whether no end point was set
    val hasNoEndPoint get() = noEndPoint

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        prefs.registerOnSharedPreferenceChangeListener(this)
        listening = true
    }

    /**
     * The end name is read before it is overwritten; if it is null, the start name stays as it is
     * while also being copied into the end name.
     */
    private fun swapNames() {
        val endName = endName.value
        this.endName.value = startName.value
        if (endName != null) {
            this.startName.value = endName
        }
    }

    private fun loadStartName() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val name = withContext(Dispatchers.IO) {
                    val revGeocoder = PhotonReverseGeocoder()
                    val revResult = revGeocoder.reverseGeocode(startPoint)
                    // Keeps only the text before the first comma, e.g. "Main Street, Town" becomes
                    // "Main Street".
                    if (revResult != null && revResult.contains(",")) {
                        revResult.split(',').first()
                    } else {
                        revResult
                    }
                }
                // A null or blank result keeps the name already set by getPointName; failures are
                // only logged.
                if (!name.isNullOrBlank()) {
                    this@RouteViewModel.startName.value = name
                }
            } catch (e: Exception) {
                AppLog.e (e)
            }
        }
    }

    private fun loadRoutes(routing: RouteProvider) {
        CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.IO) {
                RouteHelper.filterUnsupportedRoutes(getApplication<Application>().applicationContext, routing)
            }
            // The stored value is a position in the filtered list, so it points at a different
            // type if that list changes.
            val lastRouteTypeIndex = prefs.getInt("nav.last_route_type.index", 0)

            selectedRoute =
                if (lastRouteTypeIndex < list.size)
                    list[lastRouteTypeIndex]
                else
                    list.lastOrNull()
            routeList.value = list
        }
    }

    private fun findSelectedRoute(): Route? {
        val result = routeResult.value ?: return null
        val index = selectedIndex.value ?: 0
        // An out-of-range index falls back to the first route; first() throws on an empty list,
        // and calculateAlternatives publishes a result only when it has routes.
        return if (index < result.routes.size) result.routes[index] else result.routes.first()
    }

    /**
     * Get display name for a point (uses the WayPoint name or the "name" extra if available,
     * otherwise the point formatted by the coordinate formatter).
     */
    private fun getPointName(point: GeoPoint): String {
        return when (point) {
            is WayPoint -> point.getName()
            is AGeoPoint -> {
                val name = point.getExtra("name")
                if (!name.isNullOrBlank()) name else coordFormatter.formatUnit(point, " ")
            }
            else -> coordFormatter.formatUnit(point, " ")
        }
    }

    /**
     * Start routing with a start point and an optional end point.
     *
     * @param startPoint Starting point
     * @param end Ending point, may be null
     * @param withStartName Whether to load the start name via reverse geocoding
     */
    fun startRouting(ctx: Context, startPoint: AGeoPoint, end: AGeoPoint?, withStartName: Boolean) {
        val context = ctx.applicationContext

        // Must be set before getPointName, which formats points that have no name.
        coordFormatter = CoordinateFormatFactory.getFormatter(ctx)
        
        // Store points for recalculation
        this.startPoint = startPoint
        this.endPoint = end
        
        // Get names for display
        startName.value = getPointName(startPoint)
        // Without an end point, the existing end name is left unchanged.
        if (end != null) {
            endName.value = getPointName(end)
        }
        // A null end switches calculateAlternatives to routing to the start point within
        // searchRadius.
        noEndPoint = end == null
        
        provider = ProviderRegistry.getDefaultProvider(context)
        routeProvider = provider?.createRequester(context)

        // Reset state
        routeList.value = emptyList()
        selectedRouteData.value = null
        routeResult.value = null
        errorMessage.value = null

        // Route types and the start name are loaded only when a requester exists; otherwise the
        // error is set instead.
        routeProvider?.let { provider ->
            // Load available route types
            loadRoutes(provider)

            if (withStartName) {
                // Optionally load start name via reverse geocoding
                loadStartName()
            }
        } ?: run {
            errorMessage.value = "No Route service"
        }
    }

    /**
     * Route through the given waypoints.
     */
    private fun routeViaWaypoints(
        context: Context,
        type: RouteType,
        waypoints: List<AGeoPoint>
    ): RouteResult? {
        // Returns an error result rather than null, so the caller can show the message.
        val routing = routeProvider ?: return RouteResult("No route provider")
        val count = RouteHelper.resolveRequestCount(context, routing, waypoints)
        val featureEnabled = RouteHelper.isFeatureEnabled(context)
        
        return routing.requestRoute(
            context.applicationContext, type, waypoints, count, featureEnabled
        )
    }

    /**
     * Route to a single point within the given search radius.
     */
    private fun routeToPoint(
        context: Context,
        type: RouteType,
        endPoint: AGeoPoint,
        searchRadiusMeters: Double
    ): RouteResult? {
        val routing = routeProvider ?: return RouteResult("No route provider")
        val featureEnabled = RouteHelper.isFeatureEnabled(context)
        
        return routing.requestSettlePoints(
            context.applicationContext, type, listOf(endPoint), searchRadiusMeters, featureEnabled
        )
    }

    /**
     * Calculate route alternatives for the selected route type.
     */
    fun calculateAlternatives(ctx: Context) {
        // Nothing is calculated until a route type has been chosen.
        val type = selectedRoute ?: return
        alternativesAvailable.value = false

        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                // The end point is read once, so the branch and the request use the same value.
                val end = endPoint
                if (end != null) {
                    // Route with waypoints: start point + end point
                    routeViaWaypoints(ctx, type, listOf(startPoint, end))
                } else {
                    // Route to the start point within the search radius
                    routeToPoint(ctx, type, startPoint, searchRadius * 1000.0)
                }
            }

            if (result?.isSuccess == true && result.routes.isNotEmpty()) {
                AppLog.d("route alternatives: ${result.routes.size}")

                routeResult.value = result
                // The index is reset before findSelectedRoute so the first alternative of the new
                // result is selected.
                selectedIndex.value = 0
                alternativeCount.value = result.routes.size
                selectedRouteData.value = findSelectedRoute()
                alternativesAvailable.value = true

                // Save last selected route type
                val index = routeList.value?.indexOf(type) ?: -1
                if (index != -1) {
                    prefs.edit()
                        .putInt("nav.last_route_type.index", index)
                        .apply()
                }

                // Clear any previous error
                errorMessage.value = null
            } else {
                // A null result falls back to the default error string.
                errorMessage.value = result?.errorMessage ?: ctx.getString(StringRes.defaultError)
                AppLog.warn(result?.errorMessage ?: "An error occurred")
            }
        }
    }

    fun reverseRoute(ctx: Context) {
        // A route to a single point has no end to swap, so nothing happens.
        val endPoi = endPoint ?: return

        swapNames()
        
        val origStartPoint = AGeoPoint(startPoint)
        startPoint = endPoi
        endPoint = origStartPoint

        // The swapped points are recalculated with the current route type.
        calculateAlternatives(ctx)
    }

    /**
     * Select a different route from the alternatives.
     */
    fun selectRoute(index: Int) {
        selectedIndex.value = index
        // The selection is taken from the current result; without one, selectedRouteData becomes
        // null.
        selectedRouteData.value = findSelectedRoute()
    }

    /**
     * Check the availability of the route service and update the feature state.
     */
    fun requestRoutes(ctx: Context, startAndEnd: BBox84? = null) {
        routeProvider?.let { routing ->
            if (!RouteHelper.hasPackageFlag(getApplication())) {
                errorMessage.value = "Routing feature not enabled"
                return
            }

            routing.runSampleRequest(getApplication<Application>().applicationContext, null) { enabled ->
                featureEnabled.value = enabled
            }
        } ?: run {
            errorMessage.value = "No route service available"
        }
    }

    override fun onCleared() {
        // Unregisters only if init registered the listener.
        if (listening) {
            PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        selectedRouteData.value = null
        routeResult.value = null
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (preferences != null && key != null) {
            when (key) {
                "routeprovider_id" -> {
                    val prId = preferences.getString(key, null)
                    // A missing id or an unknown provider keeps the current requester.
                    if (prId != null) {
                        // Reload routes when provider changes
                        val context = getApplication<Application>().applicationContext
                        val newProvider = ProviderRegistry.getProviderById(context, prId)
                        if (newProvider != null) {
                            // Route types are reloaded for the new requester; selectedRoute is
                            // replaced once they arrive.
                            routeProvider = newProvider.createRequester(context)
                            routeProvider?.let { loadRoutes(it) }
                        }
                    }
                }
            }
        }
    }

    companion object
}
