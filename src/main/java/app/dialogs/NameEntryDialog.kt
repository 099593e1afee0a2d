package app.dialogs

import android.os.Bundle

/**
 * The name dialogs ([EnterNameDialogFragment] with `store_with_on_finish_listener`) hand the entered name to their
 * activity through [EnterNameDialogListener].
 */
object NameEntryDialog {

    /**
     * The activity hosting the name dialog implements this to receive the name.
     */
    interface EnterNameDialogListener {
        /** [action] as the dialog was given it, the entered [name], [extras] with "desc" and "parentFolderId". */
        fun onNameEntered(action: Int, name: String, item: Any?, extras: Bundle?)
    }
}
