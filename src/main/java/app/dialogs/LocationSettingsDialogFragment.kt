/*
 * Shows a prompt that sends the user to the system location settings. With no arguments, the title
 * and message come from string resources. Otherwise each is taken from the arguments only if
 * present. The positive button starts the settings screen, and any failure is shown as a toast and
 * logged.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R.string as AppStrings
import app.util.AppLog

/**
 * Simply opens Location settings...
 */
class LocationSettingsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val args = arguments
        if (args == null) {
            builder.setTitle(AppStrings.locationSettingsTitle)
            builder.setMessage(AppStrings.locationSettingsMessage)
        } else {
            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }
            if (args.containsKey("msg")) {
                builder.setMessage(args.getString("msg"))
            }
        }
        builder.setPositiveButton(
            AppStrings.openSettings
        ) { _, _ ->
            try {
                activity?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(builder.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                AppLog.logError(e)
            }
        }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    companion object
}
