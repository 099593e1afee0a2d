/*
 * Shows a fixed array of colours as round swatches in a horizontal list and reports the tapped
 * one. The constructor sets the RecyclerView's layout manager and installs the adapter itself, so
 * creating the object is enough; each bound item gets an oval drawable in its colour, a hex
 * content description and a click listener that passes the colour to onColor.
 */
package colorlist

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of colour swatches shown in [recyclerView] (it sets itself as the view's adapter); a tap on one hands
 * its colour to [onColor].
 */
class ColorListAdapter(
    ctx: Context,
    recyclerView: RecyclerView,
    private val colors: IntArray,
    private val onColor: (Int) -> Unit
) : RecyclerView.Adapter<ColorListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Swatch size of 36 dp and margin of 4 dp are converted to pixels once; at density 2.0 a
     * swatch is 72 px with 8 px margins.
     */
    private val sizePx = (36 * ctx.resources.displayMetrics.density).toInt()
    private val marginPx = (4 * ctx.resources.displayMetrics.density).toInt()

    init {
        recyclerView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = View(parent.context)
        v.layoutParams = RecyclerView.LayoutParams(sizePx, sizePx).apply { setMargins(marginPx, marginPx, marginPx, marginPx) }
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val color = colors[position]
        holder.itemView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        // Alpha is masked off, so the description is six hex digits: 0xFF3366CC reads "#3366cc".
        holder.itemView.contentDescription = String.format("#%06x", color and 0xffffff)
        holder.itemView.setOnClickListener { onColor(color) }
    }

    override fun getItemCount(): Int = colors.size
}
