/*
 * Shows the rationale text for one permission and asks for it on OK, so the answer reaches the
 * activity's permission result callback.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.util.PermissionHelper

/**
 * Explains why a permission is needed and, on confirmation, requests it.
 * Arguments: "permission" (one of [android.Manifest.permission]) and "reqCode" (the request code).
 */
class PermissionRationaleDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument becomes an empty string.
        val permission = requireArguments().getString("permission") ?: ""
        // The "reqCode" argument wins, and PermissionHelper supplies the code otherwise.
        val reqCode = requireArguments().getInt("reqCode", PermissionHelper.requestCodeFor(permission))

        val builder = AlertDialog.Builder(requireActivity())
        val rationaleRes = PermissionHelper.rationaleResFor(permission)
        // -1 means there is no rationale text, and the dialog then shows only its buttons.
        if (rationaleRes != -1) builder.setMessage(rationaleRes)

        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), reqCode)
        }
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }
}
