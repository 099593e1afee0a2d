/*
 * Counts the waypoints, tracks and track segments reported during an import. From those counts it
 * builds a throttled, comma-separated progress text using plural resources, listing tracks, then
 * segments, then waypoints. Each onItemImported call raises at most one counter. Other item kinds
 * change no counter but can still trigger a refresh.
 */
package com.miberen.mapapp.wizard

import com.miberen.mapapp.StyleResourceIds
import app.kml.ImportCallback

class ImportProgressCounter internal constructor(private val activity: ImportGeoDataActivity) : ImportCallback {

    private var wlItems = 0
    private var wlTracks = 0
    private var wlTrackSegments = 0

    /**
     * Starts at 0, so the first reported item always passes the 500 ms check and builds a message.
     */
    private var lastExecTS = 0L

    private val progressInfo = TrackImportFragment.ProgressInfo()

    override fun onItemImported(item: ImportCallback.ImportItemKind) {
        when (item) {
            ImportCallback.ImportItemKind.Waypoint -> {
                wlItems++
            }
            ImportCallback.ImportItemKind.Track -> {
                wlTracks++
            }
            ImportCallback.ImportItemKind.Tracksegment -> {
                wlTrackSegments++
            }
            else -> {}
        }

        // refresh the progress message at most every 500 ms
        val curTS = System.currentTimeMillis()
        // Example: with refreshes at 1000 ms and 1600 ms, items reported at 1200 ms and 1500 ms
        // are only counted. Their totals appear at the next refresh, once more than 500 ms have
        // passed.
        if (curTS - lastExecTS > 500) {
            val res = activity.resources
            val sb = StringBuilder()

            if (wlTracks > 0) {
                sb.append(res.getQuantityString(StyleResourceIds.tracks, wlTracks, wlTracks))
            }

            if (wlTrackSegments > 0) {
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append(res.getQuantityString(StyleResourceIds.track_segments, wlTrackSegments, wlTrackSegments))
            }

            if (wlItems > 0) {
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append(res.getQuantityString(StyleResourceIds.waypoints, wlItems, wlItems))
            }

            // While every counter is still zero, the previous message is left unchanged.
            if (sb.isNotEmpty()) {
                progressInfo.message = sb.toString()
            }

            lastExecTS = curTS
        }

    }
}
