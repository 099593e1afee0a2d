package com.miberen.mapapp.ui

import android.app.Activity
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.util.UnitFormatter
import com.miberen.mapapp.FolderListFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint

/**
 * The rows of the folder-based waypoint list ([com.miberen.mapapp.WaypointListFragment]): a folder with the count
 * of its items, a waypoint with its description and its distance to the reference location.
 */
class WaypointAdapter(
    activity: Activity,
    private val inflater: LayoutInflater,
    items: ArrayList<WayPoint>,
) : MapItemAdapter(activity, @Suppress("UNCHECKED_CAST") (items as ArrayList<NamedItem>)) {

    private var referenceLocation: Location? = null

    private var host: FolderListFragment? = null

    /** The location the distances are measured from (none: no distances). */
    fun setReferenceLocation(location: Location?) {
        referenceLocation = location
    }

    /** The list the rows belong to: it counts the items of a folder. */
    fun setHost(host: FolderListFragment) {
        this.host = host
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(ResourceIdTable.listItemWaypoint, parent, false)
        val item = getItem(position) as WayPoint
        val isFolder = item.isVisible()
        val icon = v.findViewById<ImageView>(R.id.ivIcon)
        icon.setImageResource(if (isFolder) R.drawable.ic_folder else R.drawable.ic_add_waypoint)
        // a tap on a folder's icon opens the folder
        icon.setOnClickListener(if (isFolder) listener?.let { l -> View.OnClickListener { l.onResult(item) } } else null)
        icon.isClickable = isFolder && listener != null
        v.findViewById<TextView>(R.id.tvName).text = item.getName()
        val tvDesc = v.findViewById<TextView>(R.id.tvDescription)
        val tvDistance = v.findViewById<TextView>(R.id.tvDistance)
        if (isFolder) {
            val count = host?.childrenOf(item.getId())?.size ?: 0
            tvDesc.text = host?.formatCount(count)
            tvDistance.visibility = View.GONE
        } else {
            tvDesc.text = item.getDescription()
            val ref = referenceLocation
            if (ref != null) {
                tvDistance.text = UnitFormatter.formatDistance(ref.distanceTo(item.getLocation()).toDouble()).toString()
                tvDistance.visibility = View.VISIBLE
            } else {
                tvDistance.visibility = View.GONE
            }
        }
        tvDesc.visibility = if (tvDesc.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        v.findViewById<TextView>(R.id.tvTime).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvAltitude).visibility = View.GONE
        return v
    }
}
