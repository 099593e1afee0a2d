/*
 * Fills recycled route-list rows for an adapter built on MapItemAdapter, keeping each row's views
 * in a ViewHolder stored in the row's tag. Items whose isVisible() is true show a cloud icon and
 * label with their details hidden, and the icon forwards clicks to the inherited listener. Other
 * items show a thumbnail, notes, distance, start date and a count taken from duration, plus a
 * length label once setLocation has supplied a location. Formatted dates and length labels are
 * cached by startTime and by id, and the thumbnail cache calls notifyDataSetChanged when its
 * images change, so rows rebind.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import app.route.RouteInfo as RouteItem
import app.tiles.ThumbnailCache
import app.util.DateFormatter
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds

class P2PRouteListAdapter(
    context: Context,
    private val inflater: LayoutInflater,
) : MapItemAdapter(context) {

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var tvName: TextView
        lateinit var tvDesc: TextView
        lateinit var tvTime: TextView
        lateinit var tvPoints: TextView
        lateinit var tvLength: TextView
        lateinit var tvRouteSource: TextView
        lateinit var tvDistance: TextView
        lateinit var iconCloud: ImageView
    }

    private var lastLocation: Location? = null
    /**
     * Holds formatted start dates keyed by startTime; nothing in this class removes entries, and
     * setItems does not clear it.
     */
    private val sourceNameCache = LongSparseArray<String>()
    /**
     * Holds finished length labels keyed by route id.
     */
    private val lengthCache = LongSparseArray<String>()
    private val distanceFormatter = Measure()
    /**
     * A change rebinds every visible row so that newly loaded thumbnails appear.
     */
    private val imageLoader = ThumbnailCache(context) { changed, pendingIconForTileImages ->
        if (changed) {
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result: View
        val viewHolder: ViewHolder

        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            result = inflater.inflate(ResourceIdTable.routeListItem, parent, false)
            viewHolder = ViewHolder().apply {
                icon = result.findViewById(ResourceIds.icon)
                tvName = result.findViewById(ResourceIds.tvName)
                tvDesc = result.findViewById(ResourceIds.tvDesc)
                tvRouteSource = result.findViewById(ResourceIds.tvRouteSource)
                tvLength = result.findViewById(ResourceIds.tvLength)
                tvTime = result.findViewById(ResourceIds.tvTime)
                tvPoints = result.findViewById(ResourceIds.tvPoints)
                tvDistance = result.findViewById(ResourceIds.tvDistance)
                iconCloud = result.findViewById(ResourceIds.iconCloud)
            }

            result.tag = viewHolder
        } else {
            result = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // A null item leaves the recycled row showing whatever it last held.
        val item = getItem(position) as RouteItem?
        item?.let { routeItem ->
            viewHolder.tvName.text = routeItem.getName()
            // Because rows are reused, each branch sets the visibility of each field it shows or
            // hides and the icon click state left by the other branch.
            if (routeItem.isVisible()) {
                viewHolder.icon.setImageResource(DrawableRes.cloud)
                viewHolder.tvLength.visibility = View.GONE
                viewHolder.tvTime.visibility = View.GONE
                viewHolder.tvPoints.visibility = View.GONE
                viewHolder.tvDesc.setText(ResourceIds2.cloudLabel)
                viewHolder.tvDesc.visibility = View.VISIBLE
                viewHolder.tvDistance.visibility = View.GONE
                // The click handler is attached only while a listener exists at bind time, which
                // onCloudClick depends on.
                listener?.let { l -> viewHolder.icon.setOnClickListener { view -> onCloudClick(routeItem, view) } }

            } else {

                viewHolder.icon.setImageBitmap(imageLoader.getThumbnail(context, routeItem.id, viewHolder.icon))
                // Clears the handler that a recycled cloud row may carry.
                viewHolder.icon.setOnClickListener(null)
                viewHolder.icon.isClickable = false

                val notes = routeItem.notes
                if (notes != null && !notes.isBlank()) {
                    viewHolder.tvDesc.text = routeItem.notes
                    viewHolder.tvDesc.visibility = View.VISIBLE
                } else {
                    viewHolder.tvDesc.visibility = View.GONE
                }
                viewHolder.tvLength.apply {
                    text = UnitFormatter.formatDistance(routeItem.distance.toDouble(), distanceFormatter)
                        .formatWithValue(this@P2PRouteListAdapter.context)
                    visibility = View.VISIBLE
                }

                // Formats each start time once and reuses the string for later binds of any item
                // with the same startTime.
                var s = sourceNameCache.get(routeItem.startTime)
                if (s == null) {
                    s = DateFormatter.formatDate(routeItem.startTime)
                    sourceNameCache.put(routeItem.startTime, s)
                }
                viewHolder.tvTime.apply {
                    text = s
                    visibility = View.VISIBLE
                }
                viewHolder.tvPoints.apply {
                    val dur = routeItem.duration

                    // duration picks the plural form and is also the number shown: 1 selects the
                    // singular form, 5 the plural.
                    text = this@P2PRouteListAdapter.context.resources.getQuantityString(
                        StyleResourceIds.points,
                        dur,
                        dur
                    )
                    visibility = View.VISIBLE
                }

                viewHolder.tvRouteSource.apply {
                    text = if (routeItem.stops == 1) "GH" else ""
                    viewHolder.tvRouteSource.text = "instr.: ${routeItem.reversed}"
                }
                viewHolder.tvPoints.visibility = View.VISIBLE

                // Runs only after setLocation; the label is lengthLabel, a colon, then the
                // formatted length extra, and it is cached by id once built.
                lastLocation?.let { _ ->
                    s = lengthCache.get(routeItem.id)
                    if (s == null) {
                        (routeItem.getExtra("length") as Float?)?.let { len ->
                            val l = StringBuilder(context.getString(ResourceIds2.lengthLabel)).append(": ")
                                .append(
                                    UnitFormatter.formatDistance(len.toDouble(), distanceFormatter)
                                        .formatWithValue(context)
                                ).toString()
                            lengthCache.put(routeItem.id, l)
                            s = l
                        }
                    }
                    viewHolder.tvDistance.apply {
                        text = s
                        visibility = View.VISIBLE
                    }
                }
            }

            // Hidden for every bound item, whichever branch ran.
            viewHolder.iconCloud.visibility = View.GONE
        }

        return result
    }

    /**
     * Synchronized on the adapter; a null list leaves the adapter empty.
     */
    @Synchronized
    fun setItems(list: ArrayList<RouteItem>?) {
        clear()
        if (null != list) {
            addAll(list)
        }
    }

    /**
     * Only stores the location; rows show the length label from the next getView, since no refresh
     * is requested.
     */
    fun setLocation(loc: Location) {
        lastLocation = loc
    }

    /**
     * The !! depends on the handler being attached only when listener was non-null.
     */
    private fun onCloudClick(item: RouteItem, view: View) {
        listener!!.onResult(item)
    }
}
