/*
 * Builds the route setup's Surface section from the selected route's legs. Legs are grouped by
 * their pathType, and each group's distances are summed. The resulting items are sorted longest
 * first and then fed both to the distribution bar and to a RecyclerView adapter. Colours come from
 * surfaceStyles, matched by tag.
 */
package com.miberen.mapapp.route

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.CM
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.views.TypeDistributionPathView

/**
 * The surfaces of the route the route setup shows (its Surface section), from the route's legs: a bar of their shares
 * and a row each with its length, longest first. A route without surface data shows the empty text.
 */
class SurfaceDistributionFragment : AbstractRouteDetailsFragment() {

    private class SurfaceItem(val label: String, override val value: Double) : PathItemViewHolder.Item

    /**
     * A tag must equal a leg's pathType exactly to colour it; in the rows, an unmatched surface
     * falls back to red.
     */
    private val surfaceStyles = listOf(
        TypeDistributionPathView.EntryStyle("asphalt", Color.DKGRAY),
        TypeDistributionPathView.EntryStyle("paved", Color.GRAY),
        TypeDistributionPathView.EntryStyle("concrete", Color.LTGRAY),
        TypeDistributionPathView.EntryStyle("compacted", Color.parseColor("#cc9966")),
        TypeDistributionPathView.EntryStyle("gravel", Color.parseColor("#996633")),
        TypeDistributionPathView.EntryStyle("unpaved", Color.parseColor("#663300")),
        TypeDistributionPathView.EntryStyle("ground", Color.parseColor("#333300")),
        TypeDistributionPathView.EntryStyle("grass", Color.GREEN),
        TypeDistributionPathView.EntryStyle("sand", Color.YELLOW),
    )

    override fun loadPathData() {
        // With no route data, legs is empty, so items is empty and showEmpty(true) is called.
        val legs = viewModel.selectedRouteData.value?.legs.orEmpty()
        // Example: legs asphalt 1200, gravel 300 and asphalt 800 give asphalt 2000 and gravel 300,
        // listed asphalt first by ItemOrder.
        val items = legs.groupBy { it.pathType }.map { (surface, l) -> SurfaceItem(surface, l.sumOf { it.distance }) }
            .sortedWith(PathItemViewHolder.ItemOrder())
        // The bar gets the same sorted items, with each length converted to a float.
        typeDistView.setDataset(items.map { i -> object : TypeDistributionPathView.Entry() {
            override val tag = i.label; override val value = i.value.toFloat() } }, surfaceStyles)
        recyclerView.adapter = SurfaceAdapter(items)
        showEmpty(items.isEmpty())
    }

    private inner class SurfaceAdapter(private val items: List<SurfaceItem>) : RecyclerView.Adapter<PathItemViewHolder.ViewHolder>() {
        /**
         * One Measure serves every row this adapter binds.
         */
        private val measure = Measure()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PathItemViewHolder.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIdTable.pathTypeItem, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: PathItemViewHolder.ViewHolder, position: Int) {
            val item = items[position]
            holder.colorView.setBackgroundColor(surfaceStyles.firstOrNull { it.tag == item.label }?.color ?: Color.RED)
            // The raw surface string is the key for the localized name.
            holder.labelView.text = CM.getLocalizedString(item.label)
            holder.distanceView.text = UnitFormatter.formatDistance(item.value, measure).formatWithValue(holder.itemView.context)
        }
    }
}
