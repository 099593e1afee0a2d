/*
 * Shows a dialog listing up to wpLimit waypoints of itemType 0, loaded from WayPointRepository on
 * the IO dispatcher and bound to rows through WayPointAdapter. onCreate reads the mode, limit,
 * request code and optional location from the arguments, and onCreateView wires the views and
 * starts the load. With a location, waypoints are filtered by distance, tagged with a "dist" extra
 * and sorted. Without one, the query orders them by descending _id. Tapping a row reports the
 * waypoint to the host activity according to mode and then dismisses the dialog.
 */
package app.dialogs

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.db.WayPointRepository
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.BitmapCache
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.ElevationKeyFilter
import app.util.GeoDistance
import app.util.Measure
import app.util.UnitFormatter
import app.util.takeFirst

import com.miberen.mapapp.EventCallback
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.WayPointSelectionListener
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Waypoint list dialog fragment.
 */
class WayPointListFragment : DialogFragment() {

    companion object

    /**
     * Code for selection based on a location of the device (typically). So only waypoints "in range"
     * will be listed.
     */
    private var orderLocation: Location? = null

    private lateinit var tvTitle: TextView

    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    /**
     * Chooses how a tapped waypoint is reported. 0 calls WayPointSelectionListener on the activity
     * and shows the show-all button, 1 dispatches through EventCallback, and any other value only
     * dismisses after a tap.
     */
    private var mode: Int = 0

    /** The request code to return to the caller (if mode == 1). */
    private var reqCode: Int = 0

    /**
     * The maximum number of waypoints to list.
     */
    private var wpLimit: Int = 25

    /**
     * Created on first use, which happens only in the location branch of loadWayPointList, running
     * on the IO dispatcher.
     */
    private val viewModel: GeoDistance by lazy {
        createViewModel()
    }

    private fun requireViewModel() = viewModel

    private fun dismissDialog() {
        DialogHelper.dismissFragment(this)
    }

    private fun createViewModel() = GeoDistance()

    private fun loadWayPoints() {
        val repo = WayPointRepository.getOrCreate(requireContext())

        // The scope runs on the main dispatcher, so the view updates after withContext happen on
        // the UI thread while only the query runs on IO.
        CoroutineScope(Dispatchers.Main).launch {
            val wayPoints = withContext(Dispatchers.IO) {
                loadWayPointList(repo)
            }

            // The progress container is hidden whatever the result, before the context check.
            containerProgress.visibility = View.GONE

            // If the fragment is no longer attached, context is null and the list is not shown.
            context?.let { ctx ->
                if (wayPoints.isNotEmpty()) {
                    // At tap time, a null activity means nothing is reported and the dialog is not
                    // dismissed either.
                    recyclerView.adapter = WayPointAdapter(ctx, layoutInflater, wayPoints) { wp ->
                        activity?.let { act ->
                            when (mode) {
                                0 -> (act as? WayPointSelectionListener)?.onWayPointSelected(wp)
                                // Mode 1 passes back the reqCode from the arguments along with the
                                // waypoint id.
                                1 -> (act as? EventCallback)?.dispatch(
                                    RouteChangeListener.RouteType.WAYPOINT,
                                    reqCode,
                                    wp.id
                                )
                            }
                            dismissDialog()
                        }
                    }
                } else {
                    // An empty result leaves the adapter unset and replaces the title with the
                    // no-waypoints message.
                    tvTitle.setText(ResourceIds2.noWaypointsFound)
                }
            }
        }
    }

    /**
     * Returns the list of waypoints, either sorted by distance to the [orderLocation]
     * (but only max 100km are considered) or by id (so newest first)
     */
    private fun loadWayPointList(repo: WayPointRepository): List<WayPoint> {
        val location = orderLocation
        return if (location == null) {
            // wpLimit is passed as a string in the limit position, so the cap is applied by the
            // query itself here.
            repo.queryWayPoints(
                "itemType=?",
                arrayOf("0"),
                "_id DESC",
                wpLimit.toString()
            )
        } else {
            val geoPoint = AGeoPoint.fromLocation(location)

            // Every itemType 0 waypoint is loaded with no limit, because the limit can only be
            // applied after filtering and sorting by distance.
            val wayPoints = repo.queryWayPoints("itemType=?", arrayOf("0"))
            var dist: Double
            val list = ArrayList<WayPoint>()
            for (wp in wayPoints) {
                // A waypoint whose distanceBetween result is 100000 or more is dropped. One at
                // 2500.0 is kept and carries 2500.0 as its "dist" extra, which the adapter later
                // formats.
                dist = requireViewModel().distanceBetween(geoPoint, wp.getGeoPoint())
                if (dist < 100000) {
                    wp.putExtra("dist", dist)
                    list.add(wp)
                }
            }
            // The comparator is built with the same "dist" key written above, and takeFirst then
            // applies wpLimit to the sorted list.
            list.sortWith(ElevationKeyFilter("dist"))
            return list.takeFirst(wpLimit)
        }
    }

    /**
     * Missing arguments leave mode 0, wpLimit 25, no location and reqCode 0. A missing "wp_limit"
     * alone keeps the current limit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            mode = args.getInt("mode", 0)
            wpLimit = args.getInt("wp_limit", wpLimit)
            orderLocation = args.getParcelable("orderLoc")
            reqCode = args.getInt("reqCode", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val res = inflater.inflate(ResourceIdTable.dialogWaypointList, container, false)

        val ctx = requireContext()

        tvTitle = res.findViewById(ResourceIds.tvTitle)
        tvTitle.setText(ResourceIds2.waypointsTitle)

        containerProgress = res.findViewById(ResourceIds.containerProgress)

        recyclerView = res.findViewById(ResourceIds.recyclerView)

        /* the layout manager to display the waypoints in a vertical list */
        val llManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = llManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                ctx,
                llManager.orientation
            )
        )

        // Loading starts only after tvTitle, containerProgress and recyclerView are assigned,
        // because the coroutine writes to these lateinit fields when it resumes.
        loadWayPoints()

        res.findViewById<Button>(ResourceIds.btnShowList).apply {
            setText(ResourceIds2.showAllWaypoints)

            // Only mode 0 offers the full list activity, and opening it also dismisses this
            // dialog.
            if (mode == 0) {
                setOnClickListener {
                    startActivity(Intent(
                        requireContext(), WaypointListActivity::class.java
                    ))
                    dismissDialog()
                }
            } else {
                visibility = View.GONE
            }
        }

        res.findViewById<Button>(ResourceIds.btnCancel).setOnClickListener { dismissDialog() }

        return res
    }

    /**
     * Holds the row views, looked up once per inflated item. distanceView is filled with altitude
     * text and detailView with the distance, following the ids they are found by.
     */
    private class WayPointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(ResourceIds.ivIcon)
        val timeView: TextView = itemView.findViewById(ResourceIds.tvTime)
        val nameView: TextView = itemView.findViewById(ResourceIds.tvName)
        val descriptionView: TextView = itemView.findViewById(ResourceIds.tvDescription)
        val distanceView: TextView = itemView.findViewById(ResourceIds.tvAltitude)
        val detailView: TextView = itemView.findViewById(ResourceIds.tvDistance)
    }

    /**
     * Binds each waypoint to a row and calls cb with it on tap. The repository, icon factory and
     * bitmap cache are created once per adapter and reused for every row.
     */
    private class WayPointAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val waypoints: List<WayPoint>,
        private val cb: (wp: WayPoint) -> Unit
    ) : RecyclerView.Adapter<WayPointViewHolder>() {

        private val measure = Measure()
        private val repo = WayPointRepository.getOrCreate(context)
        private val mapIcons = WaypointIconFactory(context)
        private val bitmapCache = BitmapCache(context)

        /**
         * Returns true only when the waypoint has at least one photo, the first photo's file
         * exists, and the bitmap cache holds an image under the waypoint's id string. The cache is
         * keyed by id, not by file path. Any other case returns false, so the caller falls back to
         * the type icon.
         */
        private fun showThumbnail(
            wp: WayPoint,
            ivIcon: ImageView
        ): Boolean {
            val imgList = repo.getPhotos(wp.id)
            if (imgList.isNotEmpty()) {
                val img = imgList.first()
                val f = File(img.filePath)
                AppLog.d(wp.getName() + " : containsPhoto " + f)
                if (f.exists()) {
                    val bm = bitmapCache.get(wp.id.toString())
                    if (bm != null) {
                        ivIcon.setImageBitmap(bm)
                        return true
                    }
                }
            }

            return false
        }

        override fun onBindViewHolder(holder: WayPointViewHolder, position: Int) {
            val wp = waypoints[position]

            // Without a thumbnail, the icon for the waypoint's type code is used if the factory
            // returns one.
            if (!showThumbnail(wp, holder.iconView)) {
                mapIcons.iconByCode(wp.getType())?.let { resId ->
                    holder.iconView.setImageResource(resId.resId)
                }
            }

            holder.timeView.text = DateFormatter(context).formatTime(wp.time)

            holder.nameView.text = wp.getName()

            val description = wp.getDescription()
            // A null, empty or whitespace-only description hides the line, so rows without text
            // take no space.
            if (description != null && !description.isBlank()) {
                holder.descriptionView.visibility = View.VISIBLE
                holder.descriptionView.text = description
            } else {
                holder.descriptionView.visibility = View.GONE
            }

            if (wp.hasAltitude()) {
                // The altitude is converted to Double and formatted with measure. The row reads
                // the altitude label, then ": ", then the formatted value.
                holder.distanceView.text = context.getString(StringRes.altitude) + ": " + UnitFormatter.formatAltitude(wp.altitude.toDouble(), measure)
                    .formatWithValue(context)
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // The "dist" extra exists only for lists loaded with an orderLocation, so the distance
            // line appears only in that case.
            if (wp.hasExtra("dist")) {
                val distF = UnitFormatter.formatDistance((wp.getExtra("dist") as Double), measure)
                holder.detailView.text = context.getString(
                    StringRes.distanceFormat,
                    distF.formatWithValue(context)
                )
                holder.detailView.visibility = View.VISIBLE
            } else {
                holder.detailView.visibility = View.GONE
            }

            // The listener is set again on every bind, so a recycled row reports the waypoint it
            // currently shows.
            holder.itemView.setOnClickListener {
                cb.invoke(wp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WayPointViewHolder {
            val view = inflater.inflate(ResourceIdTable.listItemWaypoint, parent, false)
            return WayPointViewHolder(view)
        }

        override fun getItemCount(): Int {
            return waypoints.size
        }
    }
}
