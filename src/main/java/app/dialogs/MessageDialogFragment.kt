/*
 * Builds a generic message dialog from its arguments bundle and reports which button was pressed.
 * onCreateDialog reads the request code, return data, title, message, and the button texts and
 * visibility from the bundle. It then lets subclasses add content through prepareBuilder and wires
 * the buttons. A result goes to the target fragment if it implements ConfirmDialog.Callback,
 * otherwise to the host activity. If neither is a callback, a positive click falls back to the
 * target fragment's onActivityResult with RESULT_OK.
 */
package app.dialogs

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A simple dialog to show messages.
 *
 */
open class MessageDialogFragment : DialogFragment() {

    /**
     * An optional Parcelable from "returnData", passed unchanged to every callback.
     */
    private var resultData: Intent? = null
    private var requestCode = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        val args = arguments
        // An "action" argument takes precedence over the target request code; for example, action
        // 5 with target request 3 gives requestCode 5.
        requestCode = if (args != null && args.containsKey("action")) {
            args.getInt("action")
        } else {
            targetRequestCode
        }

        if (args != null && args.containsKey("returnData")) {
            resultData = args.getParcelable("returnData")
        }

        // Both buttons are visible by default and use the platform OK and Cancel texts when their
        // keys are absent.
        val showPositive = if (args != null && args.containsKey("bt.pos.visible")) args.getBoolean("bt.pos.visible") else true
        val positiveTxt = if (args != null) args.getString("bt.pos.txt") else null

        val posText: String = if (positiveTxt == null) {
            getString(android.R.string.ok)
        } else {
            positiveTxt
        }

        val title = args?.getString("title")
        if (title != null) {
            builder.setTitle(title)
        }

        val message = args?.getString("msg")
        if (message != null) {
            builder.setMessage(message)
        }

        // This runs after the title and message are set but before any button is added, so a
        // subclass can clear the message or set a view.
        prepareBuilder(args, builder)

        if (showPositive) {
            builder.setPositiveButton(posText) { _: DialogInterface, _: Int ->
                sendResult()
            }
        }

        var showNegative = true
        if (args != null && args.containsKey("bt.neg.visible")) {
            showNegative = args.getBoolean("bt.neg.visible")
        }

        val negativeTxt = if (args != null) args.getString("bt.neg.txt") else null
        val negText: String = if (negativeTxt == null) {
            getString(android.R.string.cancel)
        } else {
            negativeTxt
        }

        if (showNegative) {
            builder.setNegativeButton(negText) { _: DialogInterface, _: Int ->
                val target = targetFragment
                // The negative path tries the same two callback receivers, but when neither
                // implements the callback nothing is reported.
                if (target != null && target is ConfirmDialog.Callback ) {
                    target.onDialogNegative(requestCode, resultData)
                } else {
                    val host = activity
                    if (host is ConfirmDialog.Callback ) {
                        host.onDialogNegative(requestCode, resultData)
                    }
                }
            }
        }

        return builder.create()
    }

    /**
     * Hook for subclasses to add content (e.g. a custom view) to the dialog; title and message are already set.
     */
    protected open fun prepareBuilder(args: Bundle?, builder: AlertDialog.Builder) {
    }

    private fun sendResult() {
        val target = targetFragment
        if (target != null && target is ConfirmDialog.Callback) {
            target.onDialogPositive(requestCode, resultData)
        } else {
            val host = activity
            if (host is ConfirmDialog.Callback) {
                host.onDialogPositive(requestCode, resultData)
            } else {
                // The onActivityResult fallback is reached only when neither the target nor the
                // activity is a ConfirmDialog.Callback.
                if (target != null) {
                    target.onActivityResult(requestCode, RESULT_OK, resultData)
                }
            }
        }
    }

    companion object
}
