package com.miberen.mapapp

import android.location.Location
import com.miberen.mapapp.model.PointOfInterest
import kotlinx.coroutines.CoroutineScope

/**
 * Load track list for [TrackListFragment]. If the last location is known, the distance from it to the
 * first point of each track that is not visible is stored as "length".
 */
internal class TrackLengthLoader(
    private val trackListFragment: TrackListFragment,
    private val selection: String?,
    private val selectionArgs: Array<String>?
) : suspend (CoroutineScope) -> ArrayList<PointOfInterest> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<PointOfInterest> {
        val trackDb = trackListFragment.trackMan

        // Newest tracks come first, since ids are sorted in descending order.
        val tracks = trackDb.queryTrackInfos(selection, selectionArgs, "_id DESC")
        val lastLocation = trackListFragment.lastLocation

        // Without a known last location, tracks are returned with no "length" extra at all.
        if (lastLocation != null && tracks.isNotEmpty()) {
            tracks.forEach { trk ->
                if (!trk.isVisible()) {
                    val firstPoint = trackListFragment.trackMan.getFirstPoint(trk.getId())
                    if (firstPoint != null) {
                        val location = Location("").apply {
                            latitude = firstPoint.latitude
                            longitude = firstPoint.longitude
                        }
                        // Location.distanceTo gives meters as a Float.
                        trk.putExtra("length", lastLocation.distanceTo(location))
                    }
                }
            }
        }
        return tracks
    }
}
