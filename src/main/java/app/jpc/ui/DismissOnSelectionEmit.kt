package app.jpc.ui

import app.util.AppLog
import kotlinx.coroutines.flow.FlowCollector

internal class DismissOnSelectionEmit(private val outer: UsedStopLocationsDialogFragment): FlowCollector<Boolean> {

    /**
     * False emissions are ignored; only true removes the dialog.
     */
    override suspend fun emit(value: Boolean) {
        try {
            if (value) {
                // the selection is done, so remove the dialog from the fragment manager or dismiss it
                val fm = outer.parentFragmentManager
                // Removes the tagged instance if one is registered, otherwise dismisses this
                // fragment directly.
                val tmp = fm.findFragmentByTag("stopLocsDlg")
                if (tmp != null) {
                    fm.beginTransaction().remove(tmp).commit()
                } else {
                    outer.dismiss()
                }
            }
        } catch (e: Exception) {
            // Errors are logged so they do not propagate to the collecting coroutine.
            AppLog.logErrorTagged(e)
        }
    }
}
