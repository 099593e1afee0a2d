/*
 * Binds each PointOfInterest row of a list to a recycled row view, choosing one of two layouts by
 * item.isVisible(). Visible items get a fixed icon and description, and the icon forwards taps to
 * the listener. Other items get a thumbnail from ThumbnailCache, a formatted time, note, duration,
 * length, point count and an optional distance. Formatted time and distance strings are cached per
 * time value and per id, so rebinding a row skips formatting. A change reported by the thumbnail
 * cache rebinds the whole list.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.apache.commons.lang3.StringUtils
import app.tiles.ThumbnailCache
import app.util.DateFormatter
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.model.NamedItem

class TrackListAdapter(
    ctx: Context,
    private val layoutInflater: LayoutInflater,
    tracks: ArrayList<PointOfInterest>
) : MapItemAdapter(ctx, tracks as ArrayList<NamedItem>) {

    /**
     * Maps an item time to its formatted date. Entries are never removed, so each distinct time is
     * formatted once for the adapter's lifetime.
     */
    private val timeCache = HashMap<Long, String>()
    /**
     * Maps an item id to the "label: distance" text built from its "length" extra. It is only
     * filled when that extra exists.
     */
    private val lengthCache = androidx.collection.LongSparseArray<String>()
    private val units = Measure()
    /**
     * While null, the distance row stays hidden. Assigning it does not redraw by itself.
     */
    var location: Location? = null

    /**
     * Keeps a row's child views so a recycled row skips the findViewById lookups. It is stored in
     * the row's tag.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var time: TextView
        lateinit var activity: TextView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var duration: TextView
        lateinit var length: TextView
        lateinit var points: TextView
        lateinit var distance: TextView
        lateinit var iconCloud: ImageView
    }

    /**
     * The callback's first argument says whether the cache content changed. Only then is the list
     * rebound, so newly loaded thumbnails appear.
     */
    private val imageLoader = ThumbnailCache(ctx) { changed, _ ->
        if (changed) {
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Passes the tapped item to the adapter's listener. It is only wired when a listener
         * exists at bind time.
         */
        private fun onCloudClick(adapter: TrackListAdapter, item: PointOfInterest, view: View) {
            adapter.listener!!.onResult(item)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var cv = convertView
        val ctx = context

        val holder: ViewHolder
        // A new row is inflated and its holder built once. A recycled row reuses the holder from
        // its tag.
        if (cv == null) {
            cv = layoutInflater.inflate(ResourceIdTable.trackListItem, parent, false)
            holder = ViewHolder()
            holder.icon = cv.findViewById(ResourceIds.icon)
            holder.time = cv.findViewById(ResourceIds.time)
            holder.activity = cv.findViewById(ResourceIds.activity)
            holder.name = cv.findViewById(ResourceIds.name)
            holder.desc = cv.findViewById(ResourceIds.desc)
            holder.duration = cv.findViewById(ResourceIds.duration)
            holder.length = cv.findViewById(ResourceIds.length)
            holder.points = cv.findViewById(ResourceIds.points)
            holder.distance = cv.findViewById(ResourceIds.distance)
            holder.iconCloud = cv.findViewById(ResourceIds.iconCloud)
            cv.tag = holder
        } else {
            holder = cv.tag as ViewHolder
        }

        val item = getItem(position) as PointOfInterest

        holder.name.text = item.getName()
        // A recycled row may still carry a click listener from its previous item, so it is cleared
        // before rebinding.
        holder.icon.setOnClickListener(null)
        holder.icon.isClickable = false
        if (item.isVisible()) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, DrawableRes.trackIcon))
            holder.icon.visibility = View.VISIBLE
            holder.desc.setText(ResourceIds2.trackDesc)
            holder.desc.visibility = View.VISIBLE
            holder.distance.visibility = View.GONE
            holder.points.visibility = View.GONE

            listener?.let {
                val adapter = this
                holder.icon.setOnClickListener { view -> onCloudClick(adapter, item, view) }
            }

        } else {
            // A null result hides the icon for this bind.
            val thumb = imageLoader.getTrackThumbnail(ctx, item.getId(), holder.icon)
            var visibility = View.GONE
            if (thumb != null) {
                holder.icon.setImageBitmap(thumb)
                visibility = View.VISIBLE
            }
            holder.icon.visibility = visibility

            // The lookup is by time value, so two tracks with the same time share one formatted
            // string.
            var timeStr = timeCache[item.time]
            if (timeStr == null) {
                timeStr = DateFormatter.formatDate(item.time)
                timeCache.put(item.time, timeStr)
            }
            holder.time.text = timeStr
            holder.activity.text = item.description
            if (!StringUtils.isBlank(item.note)) {
                holder.desc.text = item.note
                holder.desc.visibility = View.VISIBLE
            } else {
                holder.desc.visibility = View.GONE
            }

            // An unselected item shows its priority formatted as a duration. A selected item shows
            // a fixed string instead.
            if (!item.selected) {
                holder.duration.text = UnitFormatter.formatDurationText(item.priority)
            } else {
                holder.duration.setText(ResourceIds2.durationSelected)
            }

            holder.length.text = ctx.getString(ResourceIds2.lengthFormat,
                UnitFormatter.formatDistance(item.distance, units).formatWithValue(ctx))

            visibility = View.GONE
            // The count is shown only for 2 or more. maxZoom serves both as the quantity that
            // picks the plural form and as the formatted number, so a maxZoom of 5 shows the
            // plural text for 5.
            if (!item.isVisible() && item.maxZoom >= 2) {
                val pointCountText = context.resources.getQuantityString(StyleResourceIds.pointCount, item.maxZoom, item.maxZoom)
                holder.points.text = pointCountText
                visibility = View.VISIBLE
            }
            holder.points.visibility = visibility

            visibility = View.GONE
            if (location != null) {
                visibility = View.VISIBLE
                // If the item has no "length" extra, nothing is cached and the text is set to
                // null. The lookup then runs again on the next bind.
                var lenStr = lengthCache.get(item.getId())
                if (lenStr == null) {
                    val extra = item.getExtra("length")
                    if (extra != null) {
                        val valueFloat = extra as Float
                        val sb = StringBuilder(context.getString(ResourceIds2.distanceLabel))
                        sb.append(": ")
                        sb.append(UnitFormatter.formatDistance(valueFloat.toDouble(), units).formatWithValue(ctx))
                        lenStr = sb.toString()
                        lengthCache.put(item.getId(), lenStr)
                    }
                }
                holder.distance.text = lenStr
            }
            holder.distance.visibility = visibility
            holder.iconCloud.visibility = View.GONE
        }

        // These four rows are set after both branches, so a recycled row always gets reset. They
        // are hidden for visible items and shown otherwise.
        val visibility = if (item.isVisible()) View.GONE else View.VISIBLE
        holder.time.visibility = visibility
        holder.activity.visibility = visibility
        holder.duration.visibility = visibility
        holder.length.visibility = visibility

        return cv
    }

}
