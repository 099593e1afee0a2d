/*
 * Builds an alert dialog that asks the user to install Google Earth. The install button is added
 * only when the package com.android.vending is reported as installed. It opens the store page for
 * com.google.earth through an ACTION_VIEW intent. The cancel button is always added and only
 * cancels the dialog.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog

class InstallEarthDialogFragment : DialogFragment() {

    private fun hasPlayStore(ctx: Context?): Boolean {
        // The activity is forced non-null here, so this must only be called while the fragment is
        // attached, as it is during onCreateDialog.
        return AppHelper.isPackageInstalled(ctx!!, "com.android.vending")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(StringIds.installGoogleEarthMessage)

        if (hasPlayStore(activity)) {
            builder.setPositiveButton(StringRes.install) { _: DialogInterface, _: Int ->
                try {
                    val googleEarthLink = Uri.parse("market://details?id=com.google.earth")
                    val it = Intent(Intent.ACTION_VIEW, googleEarthLink)
                    startActivity(it)
                } catch (e: Exception) {
                    // If the activity cannot start, for example because no app handles the market
                    // link, the error is logged and the button click ends there.
                    AppLog.logErrorTagged(e) // e.g. ActivityNotFoundException
                }
            }
        }

        builder.setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
            dialogInterface.cancel()
        }

        return builder.create()
    }
}
