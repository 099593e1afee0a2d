/*
 * Shows how much of the selected route runs on each path type. Segments are grouped by pathType
 * and their distances summed on a background dispatcher. The result goes to the distribution view
 * and to a list sorted by PathItemViewHolder.ItemOrder. Both views take colors from the pathStyles
 * table, matched by type label.
 */
package com.miberen.mapapp.route

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ProviderNameFormatter
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.views.TypeDistributionPathView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.Measure
import app.util.UnitFormatter

class PathDistributionFragment : AbstractRouteDetailsFragment() {

    /**
     * Adds a label, the path type string, to the value that the list item holder sorts and shows.
     */
    private abstract class PathTypeItem : PathItemViewHolder.Item {
        abstract override val value: Double
        abstract val label: String
    }

    private class PathStylesAdapter(
        private val context: Context,
        private val items: List<PathTypeItem>,
        private val styles: List<TypeDistributionPathView.EntryStyle>
    ) : RecyclerView.Adapter<PathItemViewHolder.ViewHolder>() {

        private val inflater = LayoutInflater.from(context)
        private val measure = Measure()

        /**
         * Linear scan where the first style whose tag equals the label wins. Types missing from
         * pathStyles are drawn red.
         */
        private fun findColor(item: PathTypeItem): Int {
            styles.forEach {
                if (it.tag == item.label) {
                    return it.color
                }
            }
            return Color.RED
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PathItemViewHolder.ViewHolder {
            val view = inflater.inflate(ResourceIdTable.pathTypeItem, parent, false)
            return PathItemViewHolder.ViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: PathItemViewHolder.ViewHolder, position: Int) {
            val item = items[position]
            holder.colorView.setBackgroundColor(findColor(item))
            // The label is the raw path type, passed through the formatter for a localized name.
            holder.labelView.text = ProviderNameFormatter.getLocalizedString(item.label)
            holder.distanceView.text = UnitFormatter.formatDistance(item.value, measure).formatWithValue(context)
        }
    }

    /**
     * Tags must match the pathType strings of the segments exactly. Any other type falls back to
     * red in the list.
     */
    val pathStyles = listOf(
        TypeDistributionPathView.EntryStyle("service", Color.GRAY),
        TypeDistributionPathView.EntryStyle("living_street", Color.DKGRAY),
        TypeDistributionPathView.EntryStyle("path", Color.LTGRAY),
        TypeDistributionPathView.EntryStyle("footway", Color.parseColor("#33cccc")),
        TypeDistributionPathView.EntryStyle("residential", Color.BLUE),
        TypeDistributionPathView.EntryStyle("secondary", Color.MAGENTA),
        TypeDistributionPathView.EntryStyle("tertiary", Color.GREEN),
        TypeDistributionPathView.EntryStyle("unclassified", Color.WHITE),
        TypeDistributionPathView.EntryStyle("track", Color.parseColor("#3333cc")),
        TypeDistributionPathView.EntryStyle("cycleway", Color.parseColor("#33cc33")),
    )

    override fun loadPathData() {
        // Without selected route data or segments the method returns silently, leaving the views
        // as they were.
        val routeResult = viewModel.selectedRouteData.value ?: return
        val routeSegments = routeResult.segments ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val data = withContext(Dispatchers.Default) {
                val typeDistribution = mutableListOf<PathTypeItem>()
                val pathItemList = mutableListOf<PathTypeItem>()
                // groupBy keeps first-appearance order. For example, segments residential 100,
                // path 50, residential 200 yield residential 300 and then path 50.
                routeSegments.groupBy { it.pathType }.forEach { (type, segments) ->
                    val item = object : PathTypeItem() {
                        override val value: Double = segments.sumOf { it.distance }
                        override val label: String = type
                    }
                    // The same item goes into both lists. typeDistribution keeps grouping order,
                    // while pathItemList is sorted below.
                    typeDistribution.add(item)
                    pathItemList.add(item)
                }
                // Sorts in place, affecting only the list panel.
                pathItemList.sortWith(PathItemViewHolder.ItemOrder())
                Pair(typeDistribution, pathItemList)
            }

            // context is null once the fragment has detached during the background work. In that
            // case the results are dropped and no view is touched.
            context?.also {
                typeDistView.setDataset(data.first.map { i -> object : TypeDistributionPathView.Entry() {
                    // The distribution view takes Float values, so each summed distance is
                    // narrowed here.
                    override val tag = i.label; override val value = i.value.toFloat() } }, pathStyles)
                recyclerView.adapter = PathStylesAdapter(it, data.second, pathStyles)
                // The empty text appears only when there were segments but none produced a group.
                showEmpty(data.second.isEmpty())
            }
        }
    }
}
