/*
 * Returns the trimmed name through the parent fragment manager, under the key that arrives as
 * actionCode. Cancel sends nothing.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Edits one name (arg `name.sug`); OK hands it back as the fragment result `actionCode` with the key `name`.
 */
class NameEditFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val et = EditText(requireContext()).apply {
            // The id lets the EditText keep its text when the dialog is recreated.
            id = R.id.name
            setText(savedInstanceState?.getString("name.sug") ?: args.getString("name.sug"))
        }
        return AlertDialog.Builder(requireContext())
            .setView(et)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val key = args.getString("actionCode") ?: return@setPositiveButton
                // Without an actionCode argument, OK only closes the dialog and sends nothing.
                parentFragmentManager.setFragmentResult(key, bundleOf("name" to et.text.toString().trim()))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
