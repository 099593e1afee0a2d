package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.util.SharedFileHelper
import com.miberen.mapapp.R
import java.io.File

/** Offers to share a file of the app's shared folder (argument `furi`, a file uri) through the file provider. */
class ShareDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val file = File(requireArguments().getParcelable<Uri>("furi")!!.path!!)
        return AlertDialog.Builder(requireContext())
            .setMessage(file.name)
            .setPositiveButton(R.string.share) { _, _ -> SharedFileHelper.shareFile(requireActivity(), file, null, file.name) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
