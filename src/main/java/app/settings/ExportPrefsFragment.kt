/*
 * Loads the export preferences and shows the folder that exported tracks are saved to as the
 * summary of the track-save switch.
 */
package app.settings

import android.os.Bundle
import android.os.Environment
import androidx.preference.SwitchPreferenceCompat
import app.resources.ResourceIdsH
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.ResourceIds2

class ExportPrefsFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_EXPORT)
        refreshSummaries(preferenceScreen)

        // The summary joins three parts with '/': the standard Downloads directory name
        // ("Download"), the app folder string and the track export directory string.
        findPreference<SwitchPreferenceCompat>("pkey_wf_track_save_export")?.summary = Environment.DIRECTORY_DOWNLOADS + '/' + getString(
            ResourceIdsH.APP_FOLDER) +
                '/' + getString(ResourceIds2.TRACK_EXPORT_DIR)
    }
}
