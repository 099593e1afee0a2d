/*
 * Maps one mediator API route into the app's route model: a RouteInfo with totals and labels, the
 * decoded polyline, a bounding box and converted turn instructions. convertRoute calls
 * convertInstruction once per API instruction and keeps their order.
 */
package app.routing

import app.route.GeoPoint
import app.route.RouteInfo
import app.route.SegmentType
import app.util.PolylineCodec
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.routing.MediatorRoute
import com.miberen.routing.MediatorRouteInstruction

/**
 * Converts routing API objects to "native" objects.
 */
object MediatorConverter {

    fun convertRoute(
        route: MediatorRoute,
        definingPoints: List<GeoPoint>,
        routeType: RouteType
    ): app.route.RouteResult {
        val routeInfo = RouteInfo()
        routeInfo.roundTrip = true
        routeInfo.stops = 2
        routeInfo.startLabel = "miberen_route_mediator:${route.provider}"
        routeInfo.turnCount = 7
        routeInfo.reversed = false
        routeInfo.distance = route.distance
        routeInfo.endLabel = routeType.type.value
        routeInfo.endTime = route.time

        // No path is decoded when the route has no encoded polyline; the bounding box then falls
        // back to the defining points.
        val path = route.pathEncoded?.let { PolylineCodec().decodePolylineChecked(it, true) }

        val instructions = mutableListOf<RouteInstruction>()
        route.instructions?.forEach { instruction ->
            instructions.add(convertInstruction(instruction))
        }
        routeInfo.segmentType = SegmentType.fromValue(route.instructionsReference)
        val bbox = BBox84.fromPoints(path ?: definingPoints)
        return app.route.RouteResult(
            routeInfo, bbox, definingPoints, path, instructions.ifEmpty { null }
        ).also {
            it.setCenter(route.ascent, route.descent)
        }
    }

    fun convertInstruction(instruction: MediatorRouteInstruction): RouteInstruction =
        RouteInstruction().apply {
            // The interval's first and last entries become the instruction's start and end
            // indices.
            setStartIndex(instruction.interval.first())
            setEndIndex(instruction.interval.last())
            setSign(RouteInstruction.TurnSign.fromCode(instruction.type))
            setDurationMs(instruction.duration)
            setText(instruction.text)
            setDistance(instruction.distance)
            // Exit number and turn angle are set only when the API supplies them.
            instruction.exitNumber?.let {
                setExitNumber(it.toInt())
            }
            instruction.turnAngleDegrees?.let {
                setTurnAngleDeg(it.toDouble())
            }
        }

}
