package app.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Tells that recording with the screen off needs the location permission "all the time" and, on OK, asks for it
 * (Android 10 and later). Shown once before recording starts (TrackingController).
 */
class BackgroundLocationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.background_location_title)
        builder.setMessage(R.string.background_location_message)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 22
                )
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
