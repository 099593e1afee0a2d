/*
 * Defines the five route types offered to the routing service and turns its turn codes into
 * instruction signs. parseTurn maps a code to a sign. applyTurn applies that sign and, for
 * roundabout codes, also reads the exit number from the code.
 */
package app.routing

import com.miberen.mapapp.CM
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.R.drawable as IconIds
import app.util.AppLog

object RouteUtils {
    /**
     * Built once, when the object is first accessed, so the localized names are fixed at that
     * moment. The same RouteType instances are handed to every caller. Each profile string is sent
     * to the service as "profile".
     */
    val routeTypes: List<RouteType> = listOf(
        RouteType(RouteType.Profile.FootWalking, "foot", CM.getLocalizedString("foot")).apply {
            iconId = IconIds.walking
            profile = "shortest"
        },
        RouteType(RouteType.Profile.FootHiking, "foot", CM.getLocalizedString("hike")).apply {
            iconId = IconIds.hiking
            profile = "hiking-mountain"
        },
        RouteType(RouteType.Profile.CyclingRegular, "bicycle", CM.getLocalizedString("bicycle")).apply {
            iconId = IconIds.cycling
            profile = "fastbike-verylowtraffic"
        },
        RouteType(RouteType.Profile.CyclingMountain, "bicycle", CM.getLocalizedString("mtb")).apply {
            iconId = IconIds.mountainBike
            profile = "trekking"
        },
        RouteType(RouteType.Profile.DrivingCar, "motorcar", CM.getLocalizedString("car")).apply {
            iconId = IconIds.car
            profile = "car-eco"
        }
    )

    /**
     * The sign is set first in every case, and only roundabout codes longer than four characters
     * get extra fields. For "RNDB3", parseTurn falls back to UseRoundabout via the prefix and the
     * exit number becomes 3.
     */
    fun applyTurn(instr: RouteInstruction, turn: String) {
        val sign = parseTurn(turn)
        instr.setSign(sign)
        when (sign) {
            RouteInstruction.TurnSign.UseRoundabout -> {
                // The exit number follows the "RNDB" prefix
                if (turn.length > 4) {
                    try {
                        val subStr = turn.substring(4)
                        instr.setExitNumber(subStr.toInt())
                        // The angle is 90 degrees times whatever getTurnIndex returns after the
                        // exit number has been set.
                        instr.setTurnAngleDeg(90.0 * instr.getTurnIndex())
                        AppLog.log("Roundabout: exit ${instr.getTurnIndex()}, ${instr.getDistance2()}")
                    } catch (e: Exception) {
                        AppLog.e(e)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Codes are matched exactly and case-sensitively first. The prefix check below is the only
     * partial match, and an empty or unknown code gives Undefined.
     */
    fun parseTurn(turn: String): RouteInstruction.TurnSign {
        return when (turn) {
            "C" -> RouteInstruction.TurnSign.Continue
            "KL" -> RouteInstruction.TurnSign.KeepLeft
            "KR" -> RouteInstruction.TurnSign.KeepRight
            "TL" -> RouteInstruction.TurnSign.TurnLeft
            "TR" -> RouteInstruction.TurnSign.TurnRight
            "TU" -> RouteInstruction.TurnSign.UTurn
            "TRU" -> RouteInstruction.TurnSign.UTurnRight
            "OFFR" -> RouteInstruction.TurnSign.OffRoute
            "RNDB" -> RouteInstruction.TurnSign.UseRoundabout
            "TSHL" -> RouteInstruction.TurnSign.TurnSharpLeft
            "TSHR" -> RouteInstruction.TurnSign.TurnSharpRight
            "TSLL" -> RouteInstruction.TurnSign.TurnSlightLeft
            "TSLR" -> RouteInstruction.TurnSign.TurnSlightRight

            else -> {
                // Catches roundabout codes that carry an exit number after the prefix, such as
                // "RNDB2".
                if (turn.startsWith("RNDB")) {
                    RouteInstruction.TurnSign.UseRoundabout
                } else {
                    RouteInstruction.TurnSign.Undefined
                }
            }
        }
    }
}
