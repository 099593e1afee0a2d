package navigation

import com.miberen.mapapp.model.RouteInstruction

/** The route point where an instruction applies, and that instruction. */
data class InstructionAtPoint(val point: BaseLayer, val instruction: RouteInstruction)
