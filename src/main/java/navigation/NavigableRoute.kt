/*
 * Holds a route as an ordered list of points with cumulative distances and tracks progress along
 * it. The constructor attaches each instruction to the point at its start or end index. The
 * navigator then moves along the route with setCurrentPoint and markPassed. The isPassed flags on
 * the points are the shared state that findLastPassedIndex and the route locator read.
 * getPointInfo builds a parting line at a vertex from its neighbours and caches it per point.
 */
package navigation

import android.location.Location
import app.route.GeoLine
import app.route.GeoPoint
import app.route.PartingLine
import app.route.RouteInfo
import app.route.SegmentType
import app.util.OffsetHelper
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.RouteInstruction

/**
 * Combines the various information belonging to a route to navigate.
 */
class NavigableRoute(
    val routeInfo: RouteInfo, val bbox: BBox84,
    val routePoints: List<BaseLayer>, val totalLength: Double,
    val instructions: List<RouteInstruction>?
) {

    val startPoint: BaseLayer get() = routePoints.first()
    val endPoint: BaseLayer get() = routePoints.last()
    val endLocation: Location = buildEndLocation(this)

    var snappedPosition: GeoPoint? = null
    var currentPoint: BaseLayer? = routePoints.first()
        private set
    var currentPointInfo: PartingLine? = null
        private set

    private val pointInfoCache = HashMap<BaseLayer, PartingLine>()
    private var currentSegment: GeoLine? = null
    private val segmentCalc = OffsetHelper()

    private fun createSegment(routePoint: BaseLayer): GeoLine? {
        val prev = getPreviousPoint(routePoint) ?: return null
        return GeoLine(prev.toGeoPoint(), routePoint.toGeoPoint())
    }

    init {
        if (routePoints.isEmpty()) {
            throw IllegalArgumentException("The given route is empty !")
        }
        if (!instructions.isNullOrEmpty()) {
            for (instr in instructions) {
                // End segments key instructions by their end index and all others by their start
                // index.
                val instIndex = if (routeInfo.segmentType == SegmentType.EndSegment) {
                    instr.getEndIndex()
                } else {
                    instr.getStartIndex()
                }
                // Index 0 fails this check, so an instruction at the first point is never
                // attached, and out-of-range indices are ignored.
                if (instIndex > 0 && instIndex < routePoints.size) {
                    routePoints[instIndex].instruction = instr
                }
            }
        }
    }

    /**
     * Find the last point on the route that is marked as passed.
     * @return -1 if no point is found.
     */
    fun findLastPassedIndex(): Int {
        // Go through the points backward to find the last passed point.
        val target = routePoints.findLast {
            it.isPassed
        }
        if (target != null) {
            return routePoints.indexOf(target)
        }
        return -1
    }

    fun findNext(currentPoint: BaseLayer): NextPoint {
        val curIdx = routePoints.indexOf(currentPoint)
        // Only points before the last one have a successor. The last point, or a point not in the
        // list (index -1), yields endReached = true.
        if (curIdx in 0..<routePoints.size - 1) {
            val next = routePoints[curIdx + 1]
            return NextPoint().apply {
                this.nextPoint = next
            }
        }
        return NextPoint(true)
    }

    /**
     * Either endReached is true and nextPoint stays null, or nextPoint holds the following route
     * point.
     */
    class NextPoint(val endReached: Boolean = false) {
        var nextPoint: BaseLayer? = null
    }

    fun getPointInfo(routePoint: BaseLayer): PartingLine? {
        if (pointInfoCache.containsKey(routePoint)) {
            return pointInfoCache[routePoint]
        }
        val idx = routePoints.indexOf(routePoint)
        val count = routePoints.size
        if (idx >= 0 && idx < count) {
            val p1 = if (idx > 0) routePoints[idx - 1] else null
            val p2 = routePoint
            val p3 = if (idx < count - 1) routePoints[idx + 1] else null
            // The neighbours are passed as null at either end of the route.
            val offsetLine = segmentCalc.offsetAtVertex(p1, p2, p3, 30.0)
            if (offsetLine != null) {
                val partingLine = PartingLine(offsetLine)
                // Only non-null lines are cached, so a vertex without a line is recomputed on
                // every call.
                pointInfoCache[routePoint] = partingLine
                // The first point has no predecessor, so a reference point is derived from the
                // next point and the line is reset there. Otherwise the previous point fixes the
                // line's reference side.
                if (p1 == null) {
                    val refPoint = segmentCalc.destinationPoint(p3!!, p2, 30.0)
                    partingLine.resetAt(refPoint)
                } else {
                    partingLine.resetAt(p1)
                }
                return partingLine
            }
        }
        return null
    }

    fun getPreviousPoint(routePoint: BaseLayer): BaseLayer? {
        val idx = routePoints.indexOf(routePoint)
        if (idx > 0) {
            return routePoints[idx - 1]
        }
        return null
    }

    fun markPassed(point: BaseLayer) {
        val indexOfPlace = routePoints.indexOf(point)
        if (indexOfPlace != -1) {
            var i = indexOfPlace - 1
            // Marking starts at the point before the given one and walks backwards, stopping at
            // the first point already passed. For index 5 with point 2 passed, points 4 and 3 are
            // marked. The given point itself is not marked.
            if (i > 0) {
                // Mark the preceding points until an already passed one is reached
                do {
                    routePoints[i].isPassed = true
                } while (--i >= 0 && !routePoints[i].isPassed)
            }
        }
    }

    fun setCurrentPoint(routePoint: BaseLayer) {
        // The parting line and segment of the new point are set before it becomes current.
        currentPointInfo = getPointInfo(routePoint)
        currentSegment = createSegment(routePoint)
        this.currentPoint = routePoint
    }

    companion object {
        private fun buildEndLocation(navigableRoute: NavigableRoute): Location {
            return Location("").apply {
                latitude = navigableRoute.endPoint.latitude
                longitude = navigableRoute.endPoint.longitude
            }
        }
    }
}
