/*
 * Binds a fixed list of map icons into rows and tracks one selected icon by its code and its
 * adapter position. onCreateViewHolder inflates each row, and onBindViewHolder hands it to
 * bindIcon. bindIcon sets the image, shows the selection marker when the icon's code matches
 * selectedId, and attaches a click handler. A click refreshes the old and new rows, stores the new
 * selection and then informs the listener, which may be set after construction.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.WaypointIconFactory.MapIcon
import com.miberen.mapapp.R.layout as LayoutRes

class MapIconAdapter(private val inflater: LayoutInflater, private val icons: List<MapIcon>, private var listener: OnIconClickListener? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectedPosition = RecyclerView.NO_POSITION
    /**
     * -1 means nothing is selected; matching is by code, so every icon sharing the selected code
     * shows the marker.
     */
    private var selectedId = -1

    fun bindIcon(holder: IconViewHolder, position: Int) {
        val mapIcon = icons[position]
        holder.icon.setImageResource(mapIcon.resId)
        holder.selectionView.visibility = if (mapIcon.code == selectedId) View.VISIBLE else View.GONE
        holder.icon.setOnClickListener { view ->
            val newPosition = holder.absoluteAdapterPosition
            when {
                // Usually only the previously clicked row needs redrawing; if a code is selected
                // but its row position is unknown, the whole list is refreshed.
                selectedPosition != RecyclerView.NO_POSITION -> notifyItemChanged(selectedPosition)
                selectedId != -1 -> notifyDataSetChanged()
            }
            selectedId = mapIcon.code
            notifyItemChanged(newPosition)
            selectedPosition = newPosition

            listener?.onIconClick(mapIcon)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = inflater.inflate(LayoutRes.mapIconItem, parent, false)
        return IconViewHolder(view)
    }

    fun setListener(listener: OnIconClickListener?) {
        this.listener = listener
    }

    override fun getItemCount() = icons.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates IconViewHolder.
        bindIcon(holder as IconViewHolder, position)
    }

    interface OnIconClickListener {
        fun onIconClick(mapIcon: MapIcon)
    }
}
