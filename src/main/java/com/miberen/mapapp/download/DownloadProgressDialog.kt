/*
 * Shows the progress of one download in a dialog built on ProgressDialogFragment. While resumed,
 * it binds to ADownloadService, adds itself as a DownloadListener once the binder arrives, and
 * listens for local download broadcasts; onPause undoes all three. Progress callbacks update the
 * bar, the percent text and the byte text. Completion, signalled by callback or by the
 * ADOWNLOAD_COMPLETE broadcast, either finishes the host activity or dismisses the dialog after a
 * second. The request read from the arguments is what cancelDownload passes to the binder.
 */
package com.miberen.mapapp.download

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialogs.ProgressDialogFragment
import app.util.UnitFormatter
import java.text.DecimalFormat

/**
 * Progress-Dialog for a single download.
 */
class DownloadProgressDialog : ProgressDialogFragment(), DownloadServiceConnection.ServiceBinderListener,
        ADownloadService.DownloadListener {

    /**
     * Filled from the "finish_act_on_dl_finish" argument in hasCustomContent.
     */
    private var finishOnComplete = false
    /**
     * The "#%" pattern multiplies by 100 and drops decimals, so 0.456 shows as "46%".
     */
    private val percentFormat = DecimalFormat("#%")
    private var request: com.miberen.mapapp.download.ARequest? = null
    private var receiver: DownloadCompleteReceiver? = null
    private var serviceBinder: com.miberen.mapapp.download.ADownloadService.LocalBinder? = null
    private var connection: com.miberen.mapapp.download.DownloadServiceConnection? = null

    /**
     * Catch the "download complete"-message.
     */
    private inner class DownloadCompleteReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> finishOrDismiss()
                "ADOWNLOAD_FAILED" -> {
                }
            }
        }
    }

    /**
     * The dismiss is posted on primaryText, so it runs on that view's thread 1000 ms later.
     */
    private fun finishOrDismiss() {
        if (finishOnComplete) {
            activity?.finish()
        } else {
            primaryText.postDelayed({
                dismiss()
            }, 1000)
        }
    }

    private fun updateProgress(r: ARequest, loadedBytes: Long, totalBytes: Long) {
        val ctx = context ?: return

        // The ratio is clamped at 0 from below. For example, 512 of 2048 bytes gives 0.25, so the
        // bar is set to 25 and the text reads "25%".
        val progress = Math.max(0.0, loadedBytes.toDouble() / totalBytes)
        progressBar.progress = (100.0 * progress).toInt()

        primaryText.text = percentFormat.format(progress)
        val bytesStr = "${UnitFormatter.formatBytesText(ctx, loadedBytes)} / " +
                "${UnitFormatter.formatBytesText(ctx, totalBytes)}"
        secondaryText.text = bytesStr
    }

    override fun onProgressFinished(r: ARequest, loadedBytes: Long, totalBytes: Long) {
        updateProgress(r, loadedBytes, totalBytes)

        finishOrDismiss()
    }

    override fun onProgressUpdated(r: ARequest, loadedBytes: Long, totalBytes: Long) {
        updateProgress(r, loadedBytes, totalBytes)
    }

    /**
     * Returns false only when the arguments held no request; the cancel reaches the service only
     * if a binder has been received.
     */
    override fun cancelDownload(): Boolean {
        val r = request ?: return false
        serviceBinder?.cancel(r)
        return true
    }

    /**
     * Reads the finish flag and the request from the arguments, and switches the bar to a
     * determinate 0–100 range to match updateProgress.
     */
    override fun hasCustomContent(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        finishOnComplete = args?.getBoolean("finish_act_on_dl_finish", false) ?: false
        request = args?.getParcelable("arequest")

        progressBar.isIndeterminate = false
        progressBar.max = 100

        return true
    }

    override fun onServiceBound(serviceBinder: com.miberen.mapapp.download.ADownloadService.LocalBinder) {
        this.serviceBinder = serviceBinder
        serviceBinder.addListener(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The flag is written into the arguments before super.onCreateDialog builds the dialog.
        arguments?.putBoolean("bt.pos.visible", false)

        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * The listener is removed before unbinding, so no progress callbacks arrive while paused.
     */
    override fun onPause() {
        serviceBinder?.removeListener(this)
        connection?.unbind()
        context?.let {
            receiver?.let { rcv ->
                LocalBroadcastManager.getInstance(it).unregisterReceiver(rcv)
            }
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // A new connection is made on each resume. Binding starts in its constructor, and
        // onServiceBound arrives later, asynchronously.
        connection = com.miberen.mapapp.download.DownloadServiceConnection(requireContext(),
                this)

        val filter = IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
        }

        val dcr = DownloadCompleteReceiver()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dcr, filter)
        // The instance is kept so onPause unregisters the same receiver it registered.
        receiver = dcr
    }

    companion object
}
