package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R

/**
 * Before Android 10: tells once that recording goes on in the background (with a notification) so the system
 * may not stop it; after OK it is not shown again.
 */
class BackgroundPermissionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.background_location_title)
        builder.setMessage(R.string.background_recording_message)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF_KEY, true).apply()
        }
        return builder.create()
    }

    companion object {
        private const val PREF_KEY = "bg_recording_prompt_shown"

        fun needsPrompt(ctx: Context): Boolean =
            !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_KEY, false)
    }
}
