package app.dialogs

import android.content.Intent

/**
 * The message/confirm dialog under the name most callers use; the dialog itself is [MessageDialogFragment].
 */
open class ConfirmDialog : MessageDialogFragment() {

    /**
     * Implemented by the target fragment or host activity to receive the button clicks.
     */
    interface Callback {
        fun onDialogPositive(actionCode: Int, returnData: Intent?)

        fun onDialogNegative(actionCode: Int, returnData: Intent?) {}

        fun onNeutralAction(actionCode: Int) {}

        fun onDialogCancelled(actionCode: Int) {}

        fun onDialogDismissed(actionCode: Int) {}
    }
}
