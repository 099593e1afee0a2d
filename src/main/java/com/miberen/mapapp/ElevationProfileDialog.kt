/*
 * Dialog that shows a stored elevation profile together with optional summary numbers.
 * onCreateView binds the views and reads "elevId" and "showNums" from the arguments. loadElevation
 * loads the profile on Dispatchers.IO and passes it to ElevationProfileView. When the view reports
 * it has finished, the distance, min/max altitude and gain/loss fields are filled in, but only if
 * showNums holds and the data has elevation.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ui.ElevationProfileView
import app.db.ElevationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.route.Route
import app.util.UnitFormatter
import com.miberen.mapapp.R.layout as LayoutIds

/**
 * Show an elevation profile.
 */
open class ElevationProfileDialog : DialogFragment() {

    companion object

    private lateinit var elevView: ElevationProfileView
    private lateinit var tvDist: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvGainLoss: TextView

    /**
     * When false, the numbers container is hidden and the finish callback writes no summary text.
     */
    private var showNums = true

    /**
     * Returns without loading if the fragment has no context. A null profile leaves the view
     * empty.
     */
    private fun loadElevation(elevId: Long) {
        val context = context ?: return
        CoroutineScope(Dispatchers.Main).launch {

            val dataSet = withContext(Dispatchers.IO) {
                ElevationStore.getOrCreate(context).loadProfile(elevId)
            }

            // The launch is dispatched to the main thread later, so by the time this runs
            // onCreateView has returned and showNums already holds its argument value.
            dataSet?.also {
                elevView.setDataSet(it, object : Route.RouteCallback {
                    override fun onStarted() {
                        // do nothing here
                    }

                    override fun onFinished(elevationDataSet: Route) {
                        if (elevationDataSet.hasElevationData && showNums) {
                            tvDist.text = UnitFormatter.formatDistance(elevationDataSet.totalDistance, null).formatWithValue(context)
                            // Produces text shaped like "min / max", using the same altitude
                            // formatter for both ends.
                            tvAltMinMax.text = TextHelper.concatParts(
                                UnitFormatter.formatAltitude(elevationDataSet.minElevation, null).formatWithValue(context),
                                " / ",
                                UnitFormatter.formatAltitude(elevationDataSet.maxElevation, null).formatWithValue(context)
                            )
                            // Writes the up arrow with the ascent, a space, then the down arrow
                            // with the descent.
                            tvGainLoss.text = TextHelper.concatParts(
                                "↗", UnitFormatter.formatAltitude(elevationDataSet.ascent, null).formatWithValue(context),
                                " ",
                                "↘", UnitFormatter.formatAltitude(elevationDataSet.descent, null).formatWithValue(context)
                            )
                        }
                        // Redraws even when no numbers were written.
                        elevView.invalidate()
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(LayoutIds.dlg_elevation_profile, container, false)

        elevView = root.findViewById(ResourceIds.elev_view)
        tvDist = root.findViewById(ResourceIds.tv_dist)
        tvAltMinMax = root.findViewById(ResourceIds.tv_alt_min_max)
        tvGainLoss = root.findViewById(ResourceIds.tv_gain_loss)

        // Both keys are optional. Without "elevId" nothing loads, and without "showNums" the
        // default true stays.
        arguments?.also { args ->
            if (args.containsKey("elevId")) {
                loadElevation(args.getLong("elevId"))
            }
            if (args.containsKey("showNums")) {
                showNums = args.getBoolean("showNums")
            }
        }

        if (showNums.not()) {
            root.findViewById<View>(ResourceIds.container_nums).visibility = View.GONE
        }

        return root
    }
}
