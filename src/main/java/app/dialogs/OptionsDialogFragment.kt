/*
 * Shows the battery optimization message with two actions. The neutral button asks
 * BatteryOptimizationHelper for an exemption and then closes the dialog. The positive button
 * reports request code 23170 with no data to the host activity, if that activity implements
 * ConfirmDialog.Callback, and then closes the dialog.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.R.string as ExtraStrings
import app.util.BatteryOptimizationHelper

class OptionsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(StringIds.batteryOptimizationMessage)
        // The neutral label depends on whether shouldPromptBattery is true for this activity, but
        // the click does the same thing either way.
        val batLabel = if (BatteryOptimizationHelper.shouldPromptBattery(activity)) StringIds.batteryOptimizationSettings else ExtraStrings.settings
        builder.setNeutralButton(batLabel ) { _: DialogInterface, _: Int ->
            BatteryOptimizationHelper.requestBatteryExemption(activity)
            dismiss()
        }

        builder.setPositiveButton(StringRes.proceed) { _: DialogInterface, _: Int ->
            val host = activity
            if (host is ConfirmDialog.Callback) {
                host.onDialogPositive(23170, null)
            }
            dismiss()
        }

        return builder.create()
    }

    companion object
}
