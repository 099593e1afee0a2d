/*
 * Drives progress along a NavigableRoute from location fixes. update is the entry point. The first
 * call picks a start point. Later calls advance the current point once the position crosses its
 * parting line or comes close to it. Each call then snaps the position onto the current segment,
 * smooths an on-route/off-route signal, tries to rejoin the route while off route, and computes
 * the remaining distance and instruction output. advance and reroute move the current point from
 * outside, and every path ends by handing the next instruction ahead to NavInstructionTracker.
 */
package navigation

import android.content.Context
import android.location.Location
import app.route.PartingLine
import app.util.AngleAverager
import app.util.AppLog
import app.util.AreaCalculator
import app.util.DistanceInterpolator
import app.util.GeoDistance
import app.util.GeodesicCalculator
import app.util.pointAtDistance
import app.util.toGeoPoint
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.navigation.NavigationUpdateInfo
import kotlin.math.pow
import kotlin.math.sqrt

class RouteNavigator(val navigableRoute: NavigableRoute) {

    enum class RerouteState {

        None,
        CheckForPointOnRoute,
        ReRoute,
        ReRouteToRoute;

        companion object {

            /**
             * An unknown key yields null rather than throwing.
             */
            fun fromKey(key: String) = when (key) {
                "none" -> None
                "check_for_point_on_route" -> CheckForPointOnRoute
                "reroute" -> ReRoute
                "reroute_to_route" -> ReRouteToRoute
                else -> null
            }
        }
    }

    /**
     * Only CheckForPointOnRoute triggers any work in update, and the other phases do nothing
     * there.
     */
    var phase: RerouteState = RerouteState.CheckForPointOnRoute

    private var offRouteCount = 0
    // Maximum distance to the snapped route position that still counts as on route
    private val offRouteThreshold = 50.0
    private val timeout = 15000L

    /**
     * Holds the distance travelled along the route, which is total length minus remaining
     * distance. It equals totalLength once the route has ended.
     */
    var distanceOffset = 0.0
        private set

    private var started = false
    private var routeEnded = false

    private var status = NavigationState.NotStarted

    private val geometry = GeoDistance()
    private val segmentCalc = AreaCalculator()
    private val instructionCoordinator = NavInstructionTracker(NavInstructionsConfig())
    private val smoother = AngleAverager()

    private var lastOnRouteLocation: Location? = null
    /**
     * Computed once at construction, so it reflects the instruction list the route was built with.
     */
    private val hasInstructions: Boolean = navigableRoute.instructions.let {
        !(it.isNullOrEmpty())
    }
    private val pointFinder = RouteLocator()
    private val scratchPoint = AGeoPoint()
    private val distanceHelper = GeodesicCalculator.LocationGeodesic()

    private fun getRemainingInstructionDistance(): Double? {
        return instructionCoordinator.currentInstruction?.let {
            // For example, an instruction point at 1200 with an offset of 950 leaves 250.
            it.point.distance - distanceOffset
        }
    }

    private fun findNextInstructionPoint(): InstructionAtPoint? {
        if (this.hasInstructions) {
            // The scan starts at the current point itself, so an instruction on the current point
            // is returned first.
            val curIndex = navigableRoute.routePoints.indexOf(navigableRoute.currentPoint)
            if (curIndex == -1) {
                return null
            }
            for (i in curIndex..<navigableRoute.routePoints.size) {
                val rp = navigableRoute.routePoints[i]
                if (rp.instruction != null) {
                    return InstructionAtPoint(rp, rp.instruction!!)
                }
            }
            return null
        }
        return null
    }

    private fun isNearRoute(lat: Double, lng: Double, partingLine: PartingLine, routePoint: BaseLayer): Boolean {
        // Crossing the parting line counts as reaching the point. Otherwise the position must be
        // within 2.5 of it. distanceCoords takes longitude before latitude.
        if (partingLine.hasCrossed(lat, lng)) {
            return true
        }
        val curDist = geometry.distanceCoords(lng, lat, routePoint.longitude, routePoint.latitude)
        return curDist <= 2.5
    }

    private fun snapToRoute(lat: Double, lng: Double): AGeoPoint? {
        val rp = this.navigableRoute.currentPoint ?: return null
        val pre = navigableRoute.getPreviousPoint(rp)

        if (pre != null) {
            scratchPoint.set(lat, lng)
            val d1 = distanceHelper.distanceBetween(scratchPoint, rp)
            val d2 = segmentCalc.distanceToSegment(scratchPoint, rp, pre)
            // By Pythagoras, with d1 as the distance to the current point and d2 as the
            // perpendicular distance to the segment, this is the distance along the segment
            // measured from rp. For example, d1 = 5 and d2 = 3 give 4.
            val targetDist = sqrt(d1.pow(2.0) - d2.pow(2.0))
            // The line runs from rp to pre, so targetDist is measured backwards from the current
            // point.
            val res = DistanceInterpolator(mutableListOf<app.route.GeoPoint>(rp, pre))
            return res.pointAtDistance(targetDist).point
        }
        // The first point has no segment before it, so the start point is returned.
        return AGeoPoint(navigableRoute.startPoint)
    }

    private fun advanceInstruction() {
        val nextInstrPoint = findNextInstructionPoint()
        // When no instruction lies ahead, the current instruction stays in place.
        if (nextInstrPoint != null) {
            instructionCoordinator.currentInstruction = nextInstrPoint
        }
    }

    /** Takes the current instruction (else the current point) as passed: the point after it and the next instruction follow. */
    fun advance() {
        // The current point is used when there is no instruction. The method returns early when
        // neither exists or the point has no successor.
        val passed = instructionCoordinator.currentInstruction?.point ?: navigableRoute.currentPoint ?: return
        val next = navigableRoute.findNext(passed).nextPoint ?: return
        navigableRoute.setCurrentPoint(next)
        // Marks the points before next, back to the last point already passed.
        navigableRoute.markPassed(next)
        advanceInstruction()
    }

    /** Finds the position on the route again from [loc]: the nearest point after the passed ones becomes the current one. */
    fun reroute(loc: Location) {
        val rp = pointFinder.findNearestPoint(navigableRoute, loc.latitude, loc.longitude) ?: return
        navigableRoute.setCurrentPoint(rp)
        navigableRoute.markPassed(rp)
        advanceInstruction()
    }

    /**
     * Find the closest route point to the given location. It does not have to be the point closest to the current location.
     */
    fun findClosestRoutePoint(lat: Double, lng: Double, accuracy: Float): BaseLayer? {
        val fp = navigableRoute.startPoint
        var targetPos: BaseLayer? = fp
        val partingLine = navigableRoute.getPointInfo(fp)
        // The start point is used when the position is on its reference side. Otherwise the
        // locator searches and may return null.
        if (partingLine == null || partingLine.side != partingLine.sideOf(lat, lng)) {
            targetPos = pointFinder.findNearestRoutePoint(navigableRoute, lat, lng)
        }
        return targetPos
    }

    fun update(ctx: Context, loc: Location): NavigationUpdateInfo {

        val lat = loc.latitude
        val lng = loc.longitude
        val accuracy = loc.accuracy
        var nextInstructionPointReached = false

        if (!started) {
            status = NavigationState.SearchingStart
            // A null search result falls back to the start point. result.active is set on this
            // first call.
            navigableRoute.setCurrentPoint(findClosestRoutePoint(lat, lng, accuracy) ?: navigableRoute.startPoint)
            status = NavigationState.OnRoute
            started = true
            nextInstructionPointReached = true
            advanceInstruction()
        } else if (!routeEnded) {
            val rp = navigableRoute.currentPoint!!
            // This throws if getPointInfo could not build a parting line for the current point.
            val partingLine = navigableRoute.currentPointInfo ?: throw IllegalStateException()

            if (isNearRoute(lat, lng, partingLine, rp)) {
                // On reaching the point, the earlier points are marked and the next point becomes
                // current. At the last point the route ends instead.
                navigableRoute.markPassed(rp)
                val nextInfo = navigableRoute.findNext(rp)
                if (!nextInfo.endReached) {
                    val nextPoint = nextInfo.nextPoint ?: throw IllegalStateException()
                    navigableRoute.setCurrentPoint(nextPoint)
                    navigableRoute.markPassed(nextPoint)
                    nextInstructionPointReached = true
                } else {
                    status = NavigationState.RouteEndReached
                    routeEnded = true
                }
                advanceInstruction()
            }
        }

        // Once the route has ended, every call returns this fixed result with zero remaining
        // distance.
        if (routeEnded) {
            val resultUi = NavigationUpdateInfo(loc.toGeoPoint())
            resultUi.state = NavigationState.RouteEndReached
            resultUi.remainingDistance = 0.0
            distanceOffset = navigableRoute.totalLength
            return resultUi
        }

        var snappedPosition = snapToRoute(lat, lng)
        navigableRoute.snappedPosition = snappedPosition

        if (started && !routeEnded) {
            if (snappedPosition != null) {
                val curDist = geometry.distanceCoords(lng, lat, snappedPosition.longitude, snappedPosition.latitude)
                val isOnRoute = curDist <= offRouteThreshold
                // Pushes 1 for on route and 0 for off route. Averages between 0.3 and 0.7 leave
                // the status unchanged, so single noisy fixes do not flip it. A null average
                // counts as 0.
                val angleAvg = smoother.pushAngle(if (isOnRoute) 1f else 0f) ?: 0f
                if (angleAvg > 0.7f) {
                    status = NavigationState.OnRoute
                    lastOnRouteLocation = loc
                    offRouteCount = 0
                } else if (angleAvg < 0.3f) {
                    status = NavigationState.OffRoute
                    offRouteCount++
                }
            }
            if (status == NavigationState.OffRoute) {
                when (phase) {
                    RerouteState.CheckForPointOnRoute -> {
                        // Uses the default 2.5 limit. On a match, the segment's end point becomes
                        // current and the position is snapped again against the new segment.
                        val segmentInfo = pointFinder.findSegmentAtLocation(navigableRoute, loc)
                        if (segmentInfo != null) {
                            status = NavigationState.OnRoute
                            navigableRoute.setCurrentPoint(segmentInfo.endPoint)
                            navigableRoute.markPassed(segmentInfo.endPoint)
                            snappedPosition = snapToRoute(lat, lng)
                            navigableRoute.snappedPosition = snappedPosition
                            AppLog.log("ReRoute: Found new point on route")
                        }
                    }

                    RerouteState.None -> {

                    }

                    RerouteState.ReRoute -> {


                    }

                    RerouteState.ReRouteToRoute -> {

                    }
                }
            }
        }

        val rp = navigableRoute.currentPoint!!
        // Without a snapped position, the raw fix is used.
        val navLoc = snappedPosition ?: AGeoPoint(lat, lng)
        val d2c = geometry.distanceBetween(navLoc, rp.toGeoPoint())
        // For example, a total of 5000, a current point at 3000 and a snapped position 40 from it
        // give a remaining distance of 2040 and an offset of 2960.
        val remainingDist = if (routeEnded) 0.0 else navigableRoute.totalLength - rp.distance + d2c
        distanceOffset = navigableRoute.totalLength - remainingDist
        val result = NavigationUpdateInfo(loc.toGeoPoint())
        result.state = status
        result.active = nextInstructionPointReached
        result.destination = snappedPosition

        result.remainingDistance = remainingDist

        // Instruction output is produced only while on route.
        if (status == NavigationState.OnRoute && hasInstructions) {
            val instrDist = getRemainingInstructionDistance()
            AppLog.log("Navigator: instr dist: $instrDist")
            if (instrDist != null) {
                result.instruction = instructionCoordinator.updateDisplayedInstruction(ctx, instrDist)
                result.message = instructionCoordinator.getSpokenInstructionText(ctx, instrDist)
                AppLog.log("Navigator: spoken ${result.message}")
            }
        }
        return result
    }

    companion object {
        /** The navigable form of a stored route (its contour or points, length and instructions). */
        fun createNavigable(ctx: android.content.Context, routeInfo: app.route.RouteInfo, reverse: Boolean): NavigableRoute {
            val route = routenav.NavigableRouteBuilder.build(ctx, routeInfo)
            // When reversed, the point order is flipped and each distance becomes total minus its
            // old value, so a point at 300 of 1000 becomes 700. No instructions are passed to the
            // new route.
            return if (reverse) NavigableRoute(routeInfo, route.bbox, route.routePoints.reversed().onEach { it.distance = route.totalLength - it.distance }, route.totalLength, null) else route
        }

        /** The navigable form of a calculated route's points (no instructions). */
        fun fromRouteResult(result: app.route.RouteResult, reverse: Boolean): NavigableRoute {
            // The points are reversed before distances are computed, so cumulative distance always
            // follows travel order.
            val pts = result.routeSettlePoints.map { BaseLayer(it) }.let { if (reverse) it.reversed() else it }
            val d = FloatArray(1)
            var length = 0.0
            pts.forEachIndexed { i, p ->
                if (i > 0) {
                    // Location.distanceBetween writes metres into d[0], and the single-element
                    // array is reused for every pair. The first point gets distance 0.
                    android.location.Location.distanceBetween(pts[i - 1].latitude, pts[i - 1].longitude, p.latitude, p.longitude, d)
                    length += d[0]
                }
                p.distance = length
            }
            return NavigableRoute(result.routeInfo, result.bBox, pts, length, null)
        }
    }
}
