package app.routing

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import route.RouteResult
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
        val instructions = route.poiPoints

        if (instructions != null) {
            val last = instructions.lastOrNull()
            //Set the last item's turn type to "Finish" if there is no explicit value set.
            last?.also {
                if (it.turnType == RouteInstruction.TurnSign.Undefined) {
                    it.sign = RouteInstruction.TurnSign.Finish
                }
            }

            instructions.forEach { instr ->
                instr.distance = computeDistance(route.viaPoints ?: route.settlePoints!!, instr)
            }
        }
    }

    private fun computeDistance(
        routePts: List<AGeoPoint>,
        instruction: RouteInstruction
    ): Double {
        return GeoUtils.pathLength(routePts.subList(instruction.startIndex, instruction.endIndex + 1))
    }
}
