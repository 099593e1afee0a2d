/*
 * Turns a route instruction into a sentence for the user. The instruction's own text is used when
 * it is not blank, and a finish instruction gets a fixed string. Any other instruction combines
 * its turn label with the street name when one is present. A speech engine reference is held only
 * so that it can be shut down.
 */
package navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import com.miberen.mapapp.R.string as ExtraStringResources
import app.util.Measure
import com.miberen.mapapp.model.RouteInstruction

class InstructionTextFormatter {

    private var tts: TextToSpeech? = null
    private val formatter = Measure()

    fun buildText(ctx: Context, instruction: RouteInstruction): String? {
        instruction.getText()?.let { instrText ->
            if (!instrText.isBlank()) {
                return instrText
            }
        }
        if (instruction.turnType == RouteInstruction.TurnSign.Finish) {
            return ctx.getString(ExtraStringResources.nav_instr_finish)
        }
        // A turn type without a label yields null, so the caller gets no text for that
        // instruction.
        val turnWhere = instruction.turnType.getLabel(ctx) ?: return null
        return if (instruction.getStreetName().isNullOrBlank()) {
            ctx.getString(ExtraStringResources.nav_instr_turn, turnWhere)
        } else {
            ctx.getString(ExtraStringResources.nav_instr_turn_onto, turnWhere, instruction.getStreetName())
        }
    }

    /**
     * To be called to tear down the tts component.
     */
    fun shutdownTts() {
        this.tts?.shutdown()
    }
}
