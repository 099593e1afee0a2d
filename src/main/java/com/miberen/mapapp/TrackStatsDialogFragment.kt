/*
 * Dialog showing the count, earliest and latest time, and summed distance of a set of tracks.
 * onCreate copies the ids from the "trackIds" long-array argument into trackIds. onCreateView then
 * queries TrackDatabase for those ids and fills four text views. With no matching track infos, the
 * views keep their layout contents.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.db.TrackDatabase
import app.util.DateFormatter
import app.util.UnitFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * Shows some stats of the (multi-)selected tracks.
 */
class TrackStatsDialogFragment : DialogFragment() {

    private val trackIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            if (args.containsKey("trackIds")) {
                // A missing key or a null array leaves trackIds empty, so the query then runs with
                // no ids.
                args.getLongArray("trackIds")?.forEach {
                    trackIds.add(it)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.track_stats_dialog, container, false)
        val ctx = requireContext()

        val tvCount = root.findViewById<TextView>(R.id.tvCount)
        val tvStart = root.findViewById<TextView>(R.id.tvStartDate)
        val tvEnd = root.findViewById<TextView>(R.id.tvEndDate)
        val tvDistance = root.findViewById<TextView>(R.id.tvTotalDistance)

        val trackInfos = TrackDatabase.getOrCreate(ctx).queryTrackInfosByIds(trackIds)
        if (!trackInfos.isNullOrEmpty()) {
            // The extreme starting values are replaced by the first track's time, which the
            // non-empty check guarantees exists. For example, times 300, 100 and 200 give start
            // 100 and end 300.
            var start = Long.MAX_VALUE
            var end = Long.MIN_VALUE
            var totalDistance = 0.0
            trackInfos.forEach { ti ->
                start = min(start, ti.time)
                end = max(end, ti.time)
                totalDistance += ti.distance
            }

            tvCount.text = trackInfos.size.toString()
            tvStart.text = DateFormatter.formatMillis(start)
            tvEnd.text = DateFormatter.formatMillis(end)

            tvDistance.text = UnitFormatter.formatDistance(totalDistance, null).formatWithValue(ctx)
        }


        return root
    }
}
