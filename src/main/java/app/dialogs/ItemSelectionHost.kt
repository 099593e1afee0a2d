/*
 * Shows one name field, keeps OK disabled while the field is blank, and passes the trimmed name to
 * the target fragment, or else to the activity. A host that doesn't implement
 * ItemSelectionListener gets nothing.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.fragment.app.DialogFragment

/**
 * Asks for a name (a new folder, a new name for an item) and hands it to the host's [ItemSelectionListener].
 * Arguments: `title`, `name.hint`, `name.sug` (the suggested name), `action` (passed back), `itemIds`.
 */
class ItemSelectionHost : DialogFragment() {

    /** Implemented by the host activity or the target fragment. */
    interface ItemSelectionListener {
        /**
         * The only member without a default body, so it is the only one a host must implement.
         */
        fun onDialogResult(action: Int, name: String, ids: LongArray?, extras: Bundle?)

        fun onFragmentResult(requestCode: Int, intent: Intent?) {}

        fun onFragmentDismissed(requestCode: Int, intent: Intent?) {}

        fun onItemsChanged(action: Int) {}

        fun onFilterChanged(filterId: Int) {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val etName = EditText(requireContext()).apply {
            hint = args.getString("name.hint")
            // A name.sug in the saved state wins over the one in the arguments.
            setText(savedInstanceState?.getString("name.sug") ?: args.getString("name.sug"))
            // Puts the cursor after the suggested name.
            setSelection(text.length)
        }
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setView(etName)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val listener = (targetFragment ?: activity) as? ItemSelectionListener
                // Without an "action" argument, the action is the target request code, or -1 with
                // no target fragment. The whole argument bundle goes back as extras.
                listener?.onDialogResult(
                    args.getInt("action", if (targetFragment != null) targetRequestCode else -1), etName.text.toString().trim(), args.getLongArray("itemIds"), args
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // a blank name can't be taken
        dlg.setOnShowListener {
            // Buttons exist only once the dialog is shown, which is why this runs in the show
            // listener.
            val ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            // A blank suggestion starts with OK disabled.
            ok.isEnabled = etName.text.isNotBlank()
            etName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Because OK is enabled only for non-blank text, the trimmed name passed back
                    // is never empty.
                    ok.isEnabled = !s.isNullOrBlank()
                }
            })
        }
        return dlg
    }
}
