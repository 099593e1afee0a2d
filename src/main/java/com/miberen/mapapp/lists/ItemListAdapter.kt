/*
 * Binds NamedItem rows for a SelectableListAdapter. onCreateViewHolder inflates the route list
 * item layout, and onBindViewHolder fills in the name and the text from the details function, then
 * lets the base class's bindSelection apply the selection state. The holder shows its checked
 * state through the view's activated flag.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.ui.CheckableViewHolder

/**
 * The rows of the waypoint and track lists: name and one line of details, in the route list's item layout.
 */
internal class ItemListAdapter(
    ctx: Context,
    items: List<NamedItem>,
    listener: SelectionListener,
    private val details: (NamedItem) -> String?
) : SelectableListAdapter(ctx, items.toMutableList(), listener) {

    /**
     * Every row uses the same layout, whatever the view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(inflater.inflate(ResourceIdTable.routeListItem, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base class's list is cast back to NamedItem; the list given to the constructor was
        // copied by toMutableList.
        val item = items[position] as NamedItem
        val vh = holder as ItemViewHolder
        vh.nameView.text = item.getName()
        val text = details(item)
        vh.dateView.text = text
        // Null or blank details hide the line; because holders are recycled, VISIBLE has to be set
        // explicitly for rows that do have text.
        vh.dateView.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        // Selection is bound with the item's id and row position.
        bindSelection(vh, item.getId(), position, null)
    }

    private class ItemViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.idOrMissing_name)
        val dateView: TextView = itemView.findViewById(R.id.idOrMissing_date)

        override fun onCheckedChanged(checked: Boolean) {
            // Checked rows are marked through isActivated rather than a separate check box.
            itemView.isActivated = checked
        }
    }
}
