/*
 * Shows one stored route, taken as the first id of the "routeIds" argument, and fills its text
 * views from work done off the main thread. loadRoute runs its steps in order:
 * RouteLengthCoroutine yields the RouteInfo, RouteBoundsCoroutine runs with it, and the
 * instruction count is read. When overridePoints or routePoints hold at least two points,
 * RouteTrackCoroutine then builds a Route whose ascent and descent fill the elevation line. The
 * options menu acts on the loaded routeInfo. A rename result stores the new name and notes and
 * then reloads the view.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.db.RouteDatabase
import app.dialogs.ConfirmDialog
import app.dialogs.EnterMultiTextDialogFragment
import app.route.Route
import app.route.RouteInfo
import app.route2.RouteDialogs
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.MapState
import app.util.Measure
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.route.RouteInstructionsListFragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

/**
 * The details of one stored route (`routeIds` of [P2PRouteDetailsFragmentActivity]): name, notes, date, length,
 * points, instructions and the ascent/descent of its points; the instructions button opens the turn-by-turn list;
 * the menu shows the route on the map, renames, exports or deletes it.
 */
class RouteDetailsFragment : Fragment(), EnterMultiTextDialogFragment.EnterMultiTextDialogListener {

    /**
     * Set in onCreate, before any view or menu handler can use it.
     */
    lateinit var routeMan: RouteDatabase
    var routePoints: ArrayList<AGeoPoint>? = null
    /**
     * loadRoute prefers these points over routePoints and falls back to an empty list when both
     * are null, so the points line then reads zero.
     */
    var overridePoints: ArrayList<AGeoPoint>? = null
    val walkTrackerState = MapState()

    /**
     * Stays -1 when the argument is missing or empty, and the lookups then run with -1.
     */
    internal var routeId = -1L
    private var routeInfo: RouteInfo? = null
    private val measure = Measure()

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvInstructions: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeMan = RouteDatabase.getOrCreate(requireContext())
        // Only the first id counts; for example, an argument of [7, 9] shows route 7.
        routeId = arguments?.getLongArray("routeIds")?.firstOrNull() ?: -1L
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.route_details_f, container, false)
        tvName = v.findViewById(R.id.rd_name)
        tvDesc = v.findViewById(R.id.rd_desc)
        tvDate = v.findViewById(R.id.rd_date)
        tvDistance = v.findViewById(R.id.rd_distance)
        tvPoints = v.findViewById(R.id.rd_points)
        tvElevation = v.findViewById(R.id.rd_elevation)
        tvInstructions = v.findViewById(R.id.rd_instructions)
        v.findViewById<Button>(R.id.rd_bt_instructions).setOnClickListener { openInstructions() }
        // Called only after every view is bound, because its coroutine writes to them; it runs in
        // the view's lifecycle scope, so it is cancelled when the view goes away.
        loadRoute()
        return v
    }

    private fun loadRoute() {
        viewLifecycleOwner.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { RouteLengthCoroutine(this@RouteDetailsFragment, routeId).invoke(this) }
            routeInfo = info
            // No route for routeId: only the name line reports it, and routeInfo stays null, so
            // every menu item returns false.
            if (info == null) {
                tvName.setText(R.string.route_not_found)
                return@launch
            }
            // The instruction count shown on screen comes from countInstructions below, not from
            // this reference.
            val instructionCount = AtomicReference<Int?>(null)
            withContext(Dispatchers.IO) { RouteBoundsCoroutine(this@RouteDetailsFragment, routeId, info, instructionCount).invoke(this) }
            val count = withContext(Dispatchers.IO) { routeMan.countInstructions(routeId) }
            val points = overridePoints ?: routePoints ?: ArrayList()
            // A route needs at least two points; with zero or one point there is no Route and the
            // elevation line is left as the layout has it.
            val route = if (points.size > 1) withContext(Dispatchers.Default) { RouteTrackCoroutine(points, info).invoke(this) } else null
            // The fragment may have been detached during the background steps; stopping here
            // avoids using a missing context.
            val ctx = context ?: return@launch
            activity?.title = info.getName()
            tvName.text = info.getName()
            tvDesc.setStringOrHide(info.notes)
            tvDate.text = DateFormatter.formatDate(info.startTime)
            tvDistance.text = UnitFormatter.formatDistance(info.distance, measure).formatWithValue(ctx)
            tvPoints.text = ctx.resources.getQuantityString(R.plurals.route_points_count, points.size, points.size)
            // The Long count is narrowed to Int for both the plural choice and the format
            // argument.
            tvInstructions.text = ctx.resources.getQuantityString(R.plurals.route_instructions_count, count.toInt(), count.toInt())
            route?.let { applyElevationData(it) }
        }
    }

    /** Shows the ascent and descent of the route's profile, when its points have altitudes. */
    fun applyElevationData(route: Route) {
        // Both values at zero or below means no climb or drop was found, for example flat points;
        // the elevation view is then left untouched.
        if (route.ascent <= 0.0 && route.descent <= 0.0) return
        val ctx = context ?: return
        tvElevation.text = ctx.getString(
            R.string.route_ascent_descent,
            UnitFormatter.formatDistance(route.ascent, measure).formatWithValue(ctx),
            UnitFormatter.formatDistance(route.descent, measure).formatWithValue(ctx)
        )
        tvElevation.visibility = View.VISIBLE
    }

    private fun openInstructions() {
        startActivity(Intent(activity, RouteInstructionsListFragmentActivity::class.java).putExtra("route_id", routeId))
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // These item ids 1 to 4 are matched in onOptionsItemSelected, so a change here needs the
        // same change there.
        menu.add(0, 1, 0, R.string.show_on_map)
        menu.add(0, 2, 0, R.string.route_rename)
        menu.add(0, 3, 0, R.string.export_)
        menu.add(0, 4, 0, R.string.delete)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val act = activity ?: return false
        // Until loadRoute has found the route, no menu item acts and the selection is reported as
        // unhandled.
        val info = routeInfo ?: return false
        when (item.itemId) {
            // SINGLE_TOP reuses the map activity when it is already on top; the extras tell it to
            // show this route.
            1 -> startActivity(Intent(act, MapAppSpecificsProvider.get(act).getMapActivityClass()).apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("com.miberen.view.what", "com.miberen.view.route")
                putExtra("routeIds", longArrayOf(routeId))
            })
            // The request code 4 is handed to the rename dialog.
            2 -> RouteDialogs.showRouteDialogForFragment(this, info, 4)
            3 -> RouteDialogs.exportRoute(act, routeId)
            // The confirmation carries action code 9 and names the route in its message.
            4 -> DialogHelper.showDialogSafely(act, ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putInt("action", 9)
                    putString("msg", act.getString(R.string.route_delete_confirm, info.getName()))
                    putString("bt.pos.txt", act.getString(R.string.delete))
                }
            })
            else -> return false
        }
        return true
    }

    /** The rename dialog: the new name and notes are stored and shown. */
    override fun onMultiTextResult(reqCode: Int, names: Array<String>, resultBundle: Bundle) {
        // A blank name is ignored; for example, "  " trims to empty and nothing is stored. Null
        // notes are stored as an empty string.
        val name = names.getOrNull(0)?.trim().orEmpty()
        if (name.isEmpty()) return
        val notes = names.getOrNull(1)
        lifecycleScope.launch {
            withContext(Dispatchers.IO, SaveRouteCoroutine(this@RouteDetailsFragment, arrayOf(name, notes.orEmpty())))
            // Reload only while the view exists, because loadRoute needs the view's lifecycle
            // owner.
            if (view != null) loadRoute()
        }
    }
}
