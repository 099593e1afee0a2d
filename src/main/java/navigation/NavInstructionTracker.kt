/*
 * Decides when the current instruction is shown and when it is spoken, based on the remaining
 * distance to its point. The navigator assigns currentInstruction, which resets the
 * per-instruction flags, and then calls the display and speech methods on each update. Both
 * methods return null once the point is passed or while it is still out of range. The text comes
 * from InstructionTextFormatter.
 */
package navigation

import android.content.Context
import app.util.AppLog
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.navigation.DisplayedInstruction

class NavInstructionTracker(private val config: NavInstructionsConfig) {

    private val textFormatter = InstructionTextFormatter()
    private val distanceFormatter = Measure()
    private var displayedInstruction: DisplayedInstruction? = null
    private var distanceShown = false
    private var textSpoken = false
    private var announced = false

    /**
     * Each assignment clears the displayed object. The spoken flag is kept when the new value sits
     * on the same route point, so assigning the same point again does not repeat the speech.
     */
    var currentInstruction: InstructionAtPoint? = null
        set(value) {
            announced = false
            displayedInstruction = null
            val previous = field
            if (previous == null || previous.point != value?.point) {
                distanceShown = false
                textSpoken = false
            }
            field = value
            AppLog.log("NavInstrCoord: currentInstruction: " + value)
        }

    fun updateDisplayedInstruction(ctx: Context, distance: Double): DisplayedInstruction? {
        val instruction = currentInstruction?.instruction ?: return null
        if ((this.currentInstruction?.point?.isPassed == true)) {
            // Do not show/update the instruction once the point has been passed
            return null
        }
        // The same DisplayedInstruction object is reused while it is in range, and only its
        // distance label is refreshed on each call.
        if (distance <= config.displayDistance) {
            if (displayedInstruction == null) {
                displayedInstruction = DisplayedInstruction(instruction)
            }
            displayedInstruction?.apply {
                this.label = UnitFormatter.formatDistanceRounded(distance, null, this@NavInstructionTracker.distanceFormatter)
                        .formatWithValue(ctx, Measure.TextStyle2.SHORT)
            }
            return displayedInstruction
        }
        return null
    }

    fun getSpokenInstructionText(ctx: Context, distance: Double): String? {
        val instruction = currentInstruction?.instruction ?: return null
        if ((this.currentInstruction?.point?.isPassed == true)) {
            // Do not show/update the instruction once the point has been passed
            return null
        }
        // textSpoken makes speech fire once per instruction point. The first call at or within
        // spokenDistance returns the text, and later calls return null until a different point is
        // assigned.
        if (!textSpoken && distance <= config.spokenDistance) {
            this.textSpoken = true
            return textFormatter.buildText(ctx, instruction)
        }
        return null
    }
}
