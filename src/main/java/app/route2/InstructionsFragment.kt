package app.route2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.route.RouteResult
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.lists.FunctionObserver
import com.miberen.mapapp.model.RouteInstruction

/**
 * The turn instructions of the route the route setup panel shows (its Instructions section): the list follows the
 * selected alternative of the shared [RouteViewModel]; a tap on an instruction moves the map to where it starts.
 * A route without instructions shows the empty text.
 */
class InstructionsFragment : Fragment() {

    private val viewModel: RouteViewModel by activityViewModels()

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.route_setup_instructions, container, false)
        recyclerView = v.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        tvEmpty = v.findViewById(android.R.id.empty)
        viewModel.selectedRouteData.observe(viewLifecycleOwner, FunctionObserver { route -> showInstructions(route) })
        return v
    }

    private fun showInstructions(route: RouteResult?) {
        val items = route?.getPoiPoints().orEmpty()
        recyclerView.adapter = RouteInstructionAdapter(requireContext(), items) { onInstructionClicked(route, it) }
        tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun onInstructionClicked(route: RouteResult?, instruction: RouteInstruction) {
        val point = route?.getViaPoints()?.getOrNull(instruction.getStartIndex()) ?: return
        (activity as? TileMapActivity)?.getMapView()?.moveMap(point.latitude, point.longitude, 0f, 0f, true)
    }
}
