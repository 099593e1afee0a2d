package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Shows pairs of a label and a value (args `labels` and `values`, string lists of equal size), one per line,
 * as the About screen's system info.
 */
class InfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = arguments?.getStringArrayList("labels").orEmpty()
        val values = arguments?.getStringArrayList("values").orEmpty()
        val text = labels.zip(values).joinToString("\n") { (label, value) -> "$label: $value" }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.systemInfo)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
