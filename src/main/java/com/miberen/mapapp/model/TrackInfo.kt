package com.miberen.mapapp.model

/**
 * The name, activity and description a recorded track is saved with (TrackDatabase.saveRecordedTrack reads them
 * as a [PointOfInterest]: the activity in `description`, the description in `note`).
 */
class TrackInfo(name: String, activity: String, desc: String) : PointOfInterest(name, activity, desc) {

    /** The id of the track this one re-saves, -1 for a new track. */
    @get:JvmName("trackId")
    @set:JvmName("setTrackId")
    var id: Long = -1L
}
