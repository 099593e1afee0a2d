package com.miberen.mapapp

import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.db.TrackDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.ScreenHelper

/**
 * Saves the track to the database and then does the follow up stuff like optional export, show on map or show in details.
 *
 * @param activity The activity from which context this gets called.
 * @param name The track name
 * @param desc The track descriptions
 * @param folder The folder name it belongs to
 * @param trackId The track Id in case this re-saves an existing track.
 */
internal class ShowSavedTrackCoroutine(
    private val activity: FragmentActivity,
    private val name: String,
    private val desc: String,
    private val folder: String,
    private val trackId: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Orientation stays locked only while the insert runs on the IO dispatcher and is released
        // before any follow-up.
        ScreenHelper.updateOrientationLock(activity, true)
        val trackToShowId = withContext(Dispatchers.IO) {
            insertTrack(activity, name, desc, folder, trackId)
        }
        ScreenHelper.updateOrientationLock(activity, false)

        // -1 means nothing was saved, so export and the follow-up action are both skipped.
        if (trackToShowId == -1L) return

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        if (prefs.getBoolean("pkey_wf_track_save_export", false)) {
            val appContext = activity.applicationContext
            // Defaults to "gpx"; any value other than "kml" or "kmz" also falls back to GPX.
            val exportFormatInt = prefs.getString("pkey_wf_track_save_export_format", "gpx")
            val exportFormat = when (exportFormatInt) {
                "kml" -> FileShareHelper.ExportFormat.KML
                "kmz" -> FileShareHelper.ExportFormat.KMZ
                else -> FileShareHelper.ExportFormat.GPX
            }
            // The export is awaited here, so it finishes before the follow-up below, and it gets
            // the application context rather than the activity.
            withContext(
                Dispatchers.IO,
                ExportTrackCoroutine(
                    appContext,
                    exportFormat,
                    trackToShowId
                )
            )
        }

        val follow = prefs.getString("pkey_wf_track_save", "pref_wf_show_on_map")
        // The default shows the saved track on the map; any unrecognised value only shows a toast.
        when (follow) {
            "pref_wf_show_details" -> {
                Intent(activity, TrackDetailsFragmentActivity::class.java).also {
                    it.putExtra("trackId", trackToShowId)
                    activity.startActivity(it)
                }
            }
            "pref_wf_show_on_map" -> {
                TrackDatabase.showTracks(activity, longArrayOf(trackToShowId), false)
            }
            else -> {
                Toast.makeText(activity, R.string.track_saved_to_folder, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
