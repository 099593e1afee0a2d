/*
 * Shows an info alert whose message comes from the "msg" argument or falls back to R.string.intro,
 * and whose OK button goes through onConfirmClicked. With the "piap" argument true, OK imports or
 * exports through the overlay from MapAppSpecificsProvider, depending on whether the arguments
 * hold "no". Otherwise OK shows MapInfoDialogFragment or opens the base URI. Dismissal is passed
 * on to the hosting activity when it listens for it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.dialogs.MapInfoDialogFragment
import app.util.DialogHelper
import app.util.AppLog as Logger

/**
 * Displays some information about the app.
 */
class InfoDialogFragment : DialogFragment() {

    companion object {

        /**
         * piapEnabled is read from the fragment, so onCreateDialog must already have run. Import
         * happens only when an index under "no" is present and export otherwise; an overlay that
         * is not a DataFileAction does nothing.
         */
        private fun onConfirmClicked(m: InfoDialogFragment, activity: FragmentActivity, bundle: Bundle?, di: DialogInterface, i: Int) {
           val b = MapAppSpecificsProvider.get(m.activity)
            if (m.piapEnabled) {
                val overlay = b.createOverlay(activity.application)

                if (bundle != null && bundle.containsKey("no")) {
                    if (overlay is DataFileAction) {
                        overlay.importFromUri(activity, bundle.getInt("no"), b.getBaseUri())
                    }
                } else {
                    if (overlay is DataFileAction) {
                        overlay.exportToUri(activity, b.getBaseUri())
                    }
                }
            } else {
                if (b.prefersInfoDialog(activity)) {
                    DialogHelper.showDialogSafely(m.activity, MapInfoDialogFragment())
                } else {
                    m.openUri(b.getBaseUri())
                }
            }
        }
    }

    private var piapEnabled = false

    /**
     * Failures to start a viewer, such as no app handling the URI, are logged instead of thrown.
     */
    private fun openUri(uri: Uri?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Logger.logErrorTagged(e)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var msg: String? = null
        val args = arguments
        if (args != null) {
            if (args.containsKey("piap")) {
                piapEnabled = args.getBoolean("piap")
            }
            if (args.containsKey("msg")) {
                msg = args.getString("msg")
            }
        }

        val b = AlertDialog.Builder(activity)
        b.setTitle(R.string.info)

        if (msg != null)
            b.setMessage(msg)
        else
            b.setMessage(R.string.intro)

        val activity = requireActivity()
        b.setPositiveButton(R.string.ok) { di, i -> onConfirmClicked(this@InfoDialogFragment, activity, args, di, i) }
        return b.create()
    }

    /**
     * Lets an activity that implements OnDismissListener react after the dialog closes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val hostingActivity = activity
        if (hostingActivity is DialogInterface.OnDismissListener) {
            hostingActivity.onDismiss(dialog)
        }
    }
}
