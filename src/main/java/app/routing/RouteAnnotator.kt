package app.routing

import app.route.GeoPoint
import com.miberen.mapapp.model.RouteInstruction
import app.route.RouteResult
import app.util.GeoUtils

/**
 * Annotates the instructions of a route: an undefined last instruction is marked as finish,
 * and each instruction gets the length of its part of the route as distance.
 */
object RouteAnnotator {
    /**
     * Annotate the instructions of a single route.
     *
     * @param route The [RouteResult] to work on.
     */
    fun annotateRoute(route: RouteResult) {
        val instructions = route.getPoiPoints()

        // Null instructions leave the route unchanged.
        if (instructions != null) {
            val last = instructions.lastOrNull()
            //Set the last item's turn type to "Finish" if there is no explicit value set.
            last?.also {
                // Only an Undefined sign is replaced, so an explicit final sign is kept.
                if (it.turnType == RouteInstruction.TurnSign.Undefined) {
                    it.setSign(RouteInstruction.TurnSign.Finish)
                }
            }

            instructions.forEach { instr ->
                instr.setDistance(computeDistance(route.getViaPoints() ?: route.routeSettlePoints, instr))
            }
        }
    }

    private fun computeDistance(
        routePts: List<GeoPoint>,
        instruction: RouteInstruction
    ): Double {
        // The end index is inclusive, hence the +1. Start 2 and end 5 measure points 2 to 5, which
        // is three segments. Indices outside the list throw `IndexOutOfBoundsException`.
        return GeoUtils.pathLength(routePts.subList(instruction.getStartIndex(), instruction.getEndIndex() + 1))
    }
}
