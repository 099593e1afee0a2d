package com.miberen.mapapp

import com.miberen.mapapp.model.CompositeTrackStats
import com.miberen.mapapp.model.Track
import app.db.TrackDatabase

/**
 * Loads the latest finished track data and its stats
 *
 * @param trackDb The tracks database instance
 */
fun loadTrackData(trackDb: TrackDatabase): Pair<Track?, CompositeTrackStats?> {
    val latestTrack = trackDb.getRecordedTrack()
    // Stats exist only when a track exists, so both pair values are null together.
    val cts = if (latestTrack != null) CompositeTrackStats(latestTrack) else null
    return Pair(latestTrack, cts)
}
