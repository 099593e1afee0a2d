package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.model.NamedItem

/**
 * Folder picker: lists the top level (`base_path_name`) and the folders the host's [ChoiceListener] loads
 * for `folderId`, and hands the picked folder's id to the host (-1: the top level).
 */
class ChoiceHost : DialogFragment() {

    /** Implemented by the host activity or the target fragment. */
    interface ChoiceListener {
        /** The folders in the folder with the given id. */
        fun loadItems(folderId: Long): List<NamedItem>

        fun moveToFolder(folderId: Long)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val listener = (targetFragment ?: activity) as ChoiceListener
        val folders = listener.loadItems(args.getLong("folderId", -1L))
        val names = arrayOf(args.getString("base_path_name") ?: "/") + folders.map { it.getName() }
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setItems(names) { _, which ->
                listener.moveToFolder(if (which == 0) -1L else folders[which - 1].getId())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
