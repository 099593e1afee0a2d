package app.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lets the user pick one item of the list given in the argument "slct.arr"; the choice goes to the
 * [SelectionListener] (parent fragment or activity) with the argument "action".
 */
class SelectionDialogFragment : DialogFragment() {

    interface SelectionListener {
        fun onActionResult(actionCode: Int, selected: Int, returnData: Intent?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
        args.getString("title")?.let { builder.setTitle(it) }
        builder.setItems(args.getStringArray("slct.arr")) { _, which ->
            val listener = (parentFragment ?: activity) as? SelectionListener
            listener?.onActionResult(args.getInt("action"), which, null)
        }
        return builder.create()
    }
}
