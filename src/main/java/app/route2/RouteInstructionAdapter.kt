/*
 * Binds route instructions into RecyclerView rows, showing for each its number, text, turn label,
 * point index range and sign view. Each row also shows the distance and duration accumulated
 * before that instruction. These totals are recomputed on every bind by locating the instruction
 * with indexOf and summing all earlier entries, so the cost of a bind grows with the row's
 * position. A click on a row passes its instruction to the constructor callback.
 */
package app.route2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.views.RouteSignView

class RouteInstructionAdapter(
    private val ctx: Context,
    private val instructions: List<RouteInstruction>,
    private val cb: (RouteInstruction) -> Unit
) :
        RecyclerView.Adapter<RouteInstructionAdapter.ViewHolder>() {

    private val distanceFormatter = Measure()

    private val inflater = LayoutInflater.from(ctx)

    /**
     * Calculates the total distance of the list before this point.
     */
    private fun distanceBefore(instruction: RouteInstruction): Double {
        // indexOf uses equals, so when two equal instructions are in the list, both get the first
        // one's index. An instruction that is not found gives -1, an empty range and a total of 0.
        // Example: distances 100, 250 and 40 give 350 before the third instruction.
        val indexOfInstr = instructions.indexOf(instruction)

        var total = 0.0
        (0..<indexOfInstr).forEach { index ->
            total += instructions[index].getDistance2()
        }

        return total
    }

    /**
     * Calculates the total time since travel started at the waypoint this instruction starts.
     */
    private fun durationBefore(routeInstruction: RouteInstruction): Long {
        // Uses the same lookup as distanceBefore and sums the millisecond durations of all earlier
        // instructions.
        val indexOfInstr = instructions.indexOf(routeInstruction)

        var total = 0L
        (0..<indexOfInstr).forEach { index ->
            total += instructions[index].getDurationMs()
        }

        return total
    }

    private fun instructionText(instruction: RouteInstruction): String {
        var text: String
        // When the instruction has no non-blank text, this falls back to the turn type's label, or
        // to an empty string if that label is null.
        if (instruction.getText().isNullOrBlank()) {
            text = instruction.turnType.getLabel(ctx) ?: ""
        } else {
            text = instruction.getText()!!
        }

        return text
    }

    private fun onItemClicked(adapter: RouteInstructionAdapter, instruction: RouteInstruction, view: View) {
        adapter.cb.invoke(instruction)
    }

    private fun bind(holder: ViewHolder, position: Int) {
        val instruction = instructions[position]

        holder.numberView.text = (position + 1).toString()
        holder.textView.text = instructionText(instruction)

        // distance does not include the distance of this instruction
        val distance = distanceBefore(instruction)
        holder.distanceView.text = UnitFormatter.formatDistanceDetailed(distance, null, distanceFormatter).formatWithValue(ctx, Measure.TextStyle2.SHORT)

        // elapsed duration does not include the duration of this instruction
        val duration = durationBefore(instruction)
        holder.timeView.text = UnitFormatter.formatDurationText(duration)

        holder.turnView.text = instruction.turnType.getLabel(ctx) ?: ""

        // Shows the start and end point indexes, e.g. "12-30".
        holder.rangeView.text = "${instruction.getStartIndex()}-${instruction.getEndIndex()}"

        holder.signView.turnInstruction = instruction

        // A new listener is set on every bind, so a recycled row always reports the instruction it
        // currently shows.
        holder.itemView.setOnClickListener {
            this@RouteInstructionAdapter.onItemClicked(this, instruction, it)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberView: TextView = itemView.findViewById(ResourceIds.tvNumber)
        val textView: TextView = itemView.findViewById(ResourceIds.tvText)
        val distanceView: TextView = itemView.findViewById(ResourceIds.tvDistance)
        val timeView: TextView = itemView.findViewById(ResourceIds.tvTime)
        val rangeView: TextView = itemView.findViewById(ResourceIds.tvRange)
        val turnView: TextView = itemView.findViewById(ResourceIds.tvTurn)
        val signView: RouteSignView = itemView.findViewById(ResourceIds.turnSignView)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = inflater.inflate(ResourceIdTable.itemRouteInstruction, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return instructions.size
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        bind(holder, position)
    }
}
