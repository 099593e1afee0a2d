/*
 * Explains why location access is needed and, on OK, asks the system for fine location permission
 * under the request code given in the arguments. onCreate refuses to proceed without "reqCode", so
 * onCreateDialog and the permission request can rely on it. The outcome is delivered to the
 * activity's permission callback with that code.
 */
package app.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class LocationPermissionDialogFragment : DialogFragment() {

    private var reqCode: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Failing here surfaces a missing code at creation instead of requesting with -1.
        if (args == null || !args.containsKey("reqCode")) {
            throw IllegalStateException("No request code given")
        }
        reqCode = args.getInt("reqCode")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.location_permission_for_app)
        builder.setMessage(R.string.location_permission_for_app_desc)
        builder.setPositiveButton(android.R.string.ok) { di: DialogInterface, i: Int ->
            requestLocationPermission(di, i)
        }
        // Cancel only closes the dialog; no permission request is made.
        builder.setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
        }
        // show() displays the dialog at once besides returning it.
        return builder.show()
    }

    private fun requestLocationPermission(di: DialogInterface, i: Int) {
        // Requested through the activity, so its onRequestPermissionsResult receives reqCode.
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), reqCode)
        dialog?.dismiss()
    }

    companion object
}
