/*
 * Base for route detail panels that read the selected route from the activity's RouteViewModel.
 * onCreateView inflates the shared layout, binds the distribution view and the list, then calls
 * loadPathData once. refresh calls loadPathData again when another route is shown.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.views.TypeDistributionPathView
import com.miberen.mapapp.R.bool as ResourceFlags
import app.route2.RouteViewModel

/**
 * Base for route data detail fragments
 */
abstract class AbstractRouteDetailsFragment : Fragment() {

    protected lateinit var typeDistView: TypeDistributionPathView
    protected lateinit var recyclerView: RecyclerView

    /**
     * Scoped to the activity, so every detail panel and the activity share one model.
     */
    val viewModel: RouteViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIdTable.routeDetails, container, false)

        typeDistView = view.findViewById(ResourceIds.typeDistView)

        recyclerView = view.findViewById(ResourceIds.recyclerView)
        val ctx = context
        // The grid uses two columns when the twoColumns resource is true, otherwise one.
        val columnCount = if (resources.getBoolean(ResourceFlags.twoColumns)) 2 else 1
        // Vertical scrolling is disabled, so the list never scrolls on its own.
        recyclerView.layoutManager = object : GridLayoutManager(ctx, columnCount) {
            override fun canScrollVertically(): Boolean = false
        }

        // Both lateinit views are assigned before this call. Calling refresh before onCreateView
        // would fail on them.
        loadPathData()

        return view
    }

    /**
     * Implementations must cope with routes that carry no data, since refresh can run at any time.
     */
    abstract fun loadPathData()

    /** The route setup calls it when another route is shown. */
    fun refresh() = loadPathData()

    /** Shows the empty text while the route carries no data for this panel. */
    protected fun showEmpty(empty: Boolean) {
        (typeDistView.parent as View).findViewById<View>(ResourceIds.tvEmpty).visibility = if (empty) View.VISIBLE else View.GONE
    }
}
