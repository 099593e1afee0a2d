/*
 * Shows a route's total distance and a list of its turn instructions, loaded from RouteDatabase by
 * the route_id argument, beside a child map fragment. onCreate resolves the id and the helpers.
 * onCreateView loads the route, its contour points and its instructions, zooms the map to the
 * route and wires up the list. Clicking an instruction draws an arrow for its point range on the
 * map's debug overlay, zooms to those points and shows the instruction in the sign view.
 */
package app.route2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.db.RouteDatabase
import app.util.UnitFormatter
import com.miberen.mapapp.AnimatedMapViewFragment
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.views.RouteSignView

/**
 * Shows the turn instructions of a route.
 *
 */
class RouteInstructionsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var routeSignView: RouteSignView

    private var routeId: Long = -1L

    private lateinit var routeMan: RouteDatabase
    private lateinit var routingUtils: RouteBuilder

    private var routeList: ArrayList<AGeoPoint>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()

        routeMan = RouteDatabase.getOrCreate(ctx)
        // The id defaults to -1 when no route_id argument is given.
        routeId = arguments?.getLong("route_id", -1) ?: -1
        routingUtils = RouteBuilder(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(ResourceIdTable.fragmentRouteInstructions, container, false)
        recyclerView = v.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val ctx = requireContext()

        val distanceView = v.findViewById<TextView>(ResourceIds.tvRouteDistance)

        // The route must exist, since routeInfo is dereferenced with !! below. routeList is kept
        // for the click handler.
        val routeInfo = routeMan.getRoute(routeId)
        routeList = routeMan.getContourPoints(routeId)

        distanceView.text = UnitFormatter.formatDistanceDetailed(routeInfo!!.distance, null).formatWithValue(ctx)

        if (!routeInfo.getName().isNullOrBlank()) activity?.title = routeInfo.getName()

        tvEmpty = v.findViewById(android.R.id.empty)
        routeSignView = v.findViewById(ResourceIds.routeSignView)

        val items = routeMan.getInstructions(routeId)
        // When the instructions are null, no adapter is set and the empty view stays visible. The
        // child map fragment must be present in the layout for the cast to succeed.
        if (items != null) {
            val fragment = childFragmentManager.findFragmentById(ResourceIds.mapFragment) as AnimatedMapViewFragment

            fragment.zoomToRoute(routeId)

            val adapter = RouteInstructionAdapter(ctx, items, cb = {
                routeInstruction ->
                this.onInstructionClicked(fragment, routeInstruction)
            })
            recyclerView.adapter = adapter

            tvEmpty.visibility = View.GONE
        }

        return v
    }

    private fun onInstructionClicked(fragment: AnimatedMapViewFragment, clickedRouteInstruction: RouteInstruction) {
        // The start and end indexes refer to positions in routeList, which onCreateView must
        // already have loaded.
        val instructionPoints = sublist(clickedRouteInstruction.getStartIndex(), clickedRouteInstruction.getEndIndex())

        // create new "arrow" marker for route segment
        val arrowRoute = routingUtils.buildArrowRoute(
            routeList!!,
            clickedRouteInstruction.getStartIndex(),
            clickedRouteInstruction.getEndIndex()
        )
        fragment.routeDebugOverlay.addFeature(arrowRoute)

        fragment.zoomToSegment(instructionPoints)

        routeSignView.turnInstruction = clickedRouteInstruction
    }

    /**
     * Returns a sub-list of the [routeList] starting at [startIndex] to [endIndex], inclusive.
     */
    private fun sublist(startIndex: Int, endIndex: Int): ArrayList<AGeoPoint> {
        // Both ends are included: start 3 and end 5 copy points 3, 4 and 5.
        val lst = ArrayList<AGeoPoint>(endIndex - startIndex)
        for (i in startIndex..endIndex) {
            lst.add(routeList!![i])
        }

        return lst
    }
}
