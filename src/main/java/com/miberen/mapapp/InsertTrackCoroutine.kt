package com.miberen.mapapp

import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.model.TrackInfo
import app.db.TrackDatabase

/**
 * Inserts the recorded track into the database and returns the track id.
 *
 * @param activity The activity from which context this gets called.
 * @param name The track name
 * @param desc The track descriptions
 * @param folder The folder name it belongs to
 * @param trackId The track Id in case this re-saves an existing track.
 */
fun insertTrack(activity: FragmentActivity, name: String, desc: String, folder: String, trackId: Long): Long {
    return TrackDatabase.getOrCreate(activity).let {
        val trackInfo = TrackInfo(name, desc, folder)
        // -1 marks a new track. A re-save reuses the given id and also writes it as the timestamp,
        // so both fields then hold the same value.
        if (trackId != -1L) {
            trackInfo.id = trackId
            trackInfo.timestamp = trackId
        }

        it.saveRecordedTrack(trackInfo)
    }
}
