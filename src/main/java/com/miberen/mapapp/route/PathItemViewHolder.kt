package com.miberen.mapapp.route

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R

/** A row of the route setup's road-class / surface panels: the type's colour, its name and its length on the route. */
object PathItemViewHolder {

    /** A share of the route: its length in metres. */
    interface Item {
        val value: Double
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorView: View = view.findViewById(R.id.pathTypeColor)
        val labelView: TextView = view.findViewById(R.id.tvPathTypeLabel)
        val distanceView: TextView = view.findViewById(R.id.tvPathTypeDistance)
    }

    /** The longest share first. */
    class ItemOrder : Comparator<Item> {
        override fun compare(a: Item, b: Item): Int = b.value.compareTo(a.value)
    }
}
