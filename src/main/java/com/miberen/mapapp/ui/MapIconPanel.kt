/*
 * Fills a RecyclerView with a horizontal row of the icons for one category and routes clicks to a
 * callback. The init block sets a horizontal LinearLayoutManager and asks WaypointIconFactory for
 * the category's entries. It turns each entry into a MapIcon through a factory instance, dropping
 * those for which it returns null. It optionally puts a default entry first, then attaches a
 * MapIconAdapter whose listener forwards to cb.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.WaypointIconFactory as MapIcons
import com.miberen.mapapp.WaypointIconFactory.MapIcon
import com.miberen.mapapp.WaypointIconFactory.MapIconCategory
import com.miberen.mapapp.R.drawable as IconIds

class MapIconPanel(ctx: Context, recyclerView: RecyclerView, mapIconCategory: MapIconCategory, withDefault: Boolean, cb: (MapIcon) -> Unit) {

    private val adapter: MapIconAdapter

    /**
     * Adapts the Kotlin lambda to the adapter's listener interface.
     */
    class IconClickForwarder(private val cb: (MapIcon) -> Unit) : MapIconAdapter.OnIconClickListener {

        override fun onIconClick(mapIcon: MapIcon) {
            cb(mapIcon)
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(ctx).apply {
            orientation = RecyclerView.HORIZONTAL
        }
        val mapIcons = MapIcons(ctx)
        val list = MapIcons.iconsFor(mapIconCategory).mapNotNull {
            mapIcons.getIcon(it)
        }.toMutableList()

        if (withDefault) {
            // extra entry at the front that stands for the default icon
            list.add(0, MapIcon(ctx, -100, IconIds.defaultIcon))
        }
        val inflater = LayoutInflater.from(ctx)
        adapter = MapIconAdapter(inflater, list).apply {
            setListener(IconClickForwarder(cb))
        }
        recyclerView.adapter = adapter
    }

    companion object {

    }
}
