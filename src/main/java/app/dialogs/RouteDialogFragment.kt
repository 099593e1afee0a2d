package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A message with one check box (args `msg`, `bt.pos.txt`, `cb.text`, `action`, the bundle
 * `com.miberen.mapapp.ptbundle` handed back unchanged). The positive button tells the host activity (or the target
 * fragment) the box's state through [CheckboxListener].
 */
class RouteDialogFragment : DialogFragment() {

    interface CheckboxListener {
        fun onCheckboxResult(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val ctx = requireContext()
        val checkBox = CheckBox(ctx).apply {
            text = args.getString("cb.text")
            isChecked = args.getBoolean("cb.checked", false)
        }
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val content = LinearLayout(ctx).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(checkBox)
        }
        return AlertDialog.Builder(ctx)
            .setMessage(args.getString("msg"))
            .setView(content)
            .setPositiveButton(args.getString("bt.pos.txt") ?: ctx.getString(android.R.string.ok)) { _, _ ->
                val listener = (targetFragment ?: activity) as? CheckboxListener
                listener?.onCheckboxResult(
                    args.getInt("action", 0), checkBox.isChecked, args.getBundle("com.miberen.mapapp.ptbundle")
                )
                // a target fragment that is no CheckboxListener (RouteListFragment) reads the result as an activity result
                if (listener == null) targetFragment?.onActivityResult(targetRequestCode, android.app.Activity.RESULT_OK,
                    android.content.Intent().putExtra("res.cb.state", checkBox.isChecked)
                        .putExtra("com.miberen.mapapp.ptbundle", args.getBundle("com.miberen.mapapp.ptbundle")))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
