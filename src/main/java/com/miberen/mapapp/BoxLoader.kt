/*
 * Suspend function, called with a coroutine scope, that produces a track's bounding box and, when
 * the track has a database row, its segment data. With loadBox false both values of the pair are
 * null.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import app.db.TrackDatabase
import kotlinx.coroutines.CoroutineScope
import app.route.TrackData

/**
 * Loads the box of a track.
 */
internal class BoxLoader(
    private val loadBox: Boolean,
    private val track: Track,
    private val trackId: Long,
    private val context: Context,
    private val trackSegments: Int
) : suspend (CoroutineScope) -> Pair<BBox84?, TrackData?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<BBox84?, TrackData?> {

        var bbox: BBox84? = null
        var trackOverlayData: TrackData? = null

        if (loadBox) {
            bbox = track.getBoundingBox()
            // -1 means the track has no database row, so only its own bounding box is returned.
            if (trackId != -1L) {
                val db = TrackDatabase.getOrCreate(context)
                // When no segments are stored yet, updateFastDraw runs once and the read is
                // retried; if the update fails the data stays null.
                trackOverlayData = db.getTrackSegments(trackId, trackSegments) ?: run {
                    val ok = db.updateFastDraw(trackId)
                    if (ok) {
                        db.getTrackSegments(trackId, trackSegments)
                    } else null
                }
                // Bounds of the stored segments replace the track's own bounding box.
                trackOverlayData?.let { bbox = it.bounds }
            }
        }
        return Pair(bbox, trackOverlayData)
    }
}
