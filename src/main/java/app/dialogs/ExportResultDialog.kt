package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Tells where [ExportViewModel] saved an export: arg `furi` (the Uri of the file), optional `cPath` (its path).
 */
class ExportResultDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val uri = BundleCompat.getParcelable(args, "furi", Uri::class.java)
        val where = args.getString("cPath") ?: uri?.path ?: uri?.toString() ?: ""
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.export_result_title)
            .setMessage(getString(R.string.export_result_msg, where))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
