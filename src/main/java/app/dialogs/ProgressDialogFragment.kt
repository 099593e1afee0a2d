/*
 * Shows a progress bar with a message. It appears either inside an alert dialog, through
 * prepareBuilder, or, when not shown as a dialog, as a plain view in a container. Both paths
 * inflate the same layout through bindContent, which stores the view references and applies the
 * "msg" and "prg_max" arguments. setMessage and setProgressValue update those views only after
 * bindContent has run. Cancelling the dialog calls cancelDownload first, so a subclass can stop
 * its work.
 */
package app.dialogs

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.miberen.mapapp.R.id as IdRes
import com.miberen.mapapp.R.layout as LayoutRes

/**
 * Simple progress-dialog.
 *
 */
open class ProgressDialogFragment : ConfirmDialog() {

    protected lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    protected lateinit var primaryText: TextView
    protected lateinit var secondaryText: TextView

    override fun prepareBuilder(args: Bundle?, builder: AlertDialog.Builder) {

        val contentView = bindContent(layoutInflater, null, args)
        if (args != null && args.containsKey("msg")) {
            // The text is already placed in the layout's progress text view, so the builder's own
            // message is cleared and the text appears only once.
            builder.setMessage(null)
        }

        // Unless a subclass reports custom content, the bar starts indeterminate until
        // setProgressValue is called.
        if (!hasCustomContent(args, builder, contentView)) {
            progressBar.isIndeterminate = true
        }

        builder.setView(contentView)
    }

    /**
     * Added into a container (not shown as dialog): the progress content over the "bg_scrim" colour.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // In dialog mode the content comes from prepareBuilder instead, so the base view is used
        // here.
        if (showsDialog) return super.onCreateView(inflater, container, savedInstanceState)

        val args = arguments
        val contentView = bindContent(inflater, container, args)
        progressBar.isIndeterminate = true
        // A missing "bg_scrim" key or null arguments give a transparent background.
        contentView.setBackgroundColor(args?.getInt("bg_scrim", Color.TRANSPARENT) ?: Color.TRANSPARENT)
        // Being clickable, the scrim consumes touches, so they do not reach the views beneath it.
        contentView.isClickable = true
        return contentView
    }

    private fun bindContent(inflater: LayoutInflater, container: ViewGroup?, args: Bundle?): View {
        val contentView = inflater.inflate(LayoutRes.dlgProgress, container, false)
        progressBar = contentView.findViewById(IdRes.progressBar)
        progressText = contentView.findViewById(IdRes.tvProgress)
        primaryText = contentView.findViewById(IdRes.tvProgress0)
        secondaryText = contentView.findViewById(IdRes.tvProgress1)
        if (args != null && args.containsKey("msg")) {
            progressText.text = args.getString("msg")
        }
        if (args != null && args.containsKey("prg_max")) {
            progressBar.max = args.getInt("prg_max")
        }
        return contentView
    }

    /**
     * Show [msg] as the progress message.
     */
    fun setMessage(msg: String) {
        arguments?.putString("msg", msg)
        // Before the content is bound, only the argument is updated, and bindContent reads it
        // later.
        if (::progressText.isInitialized) progressText.text = msg
    }

    /**
     * Show the progress [value] (of "prg_max"); the bar stops being indeterminate.
     */
    fun setProgressValue(value: Int) {
        // Before the views exist the call is ignored, and the value is not kept anywhere.
        if (::progressBar.isInitialized) {
            progressBar.isIndeterminate = false
            progressBar.progress = value
        }
    }

    /**
     * Override this if you need a custom-view.
     */
    @Suppress("UNUSED_PARAMETER")
    protected open fun hasCustomContent(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        return false
    }

    /**
     * Stops the work the dialog shows when it is cancelled (back); true if there was work to stop.
     */
    protected open fun cancelDownload(): Boolean = false

    override fun onCancel(dialog: android.content.DialogInterface) {
        // cancelDownload runs before the base cancel handling, and its result is not used here.
        cancelDownload()
        super.onCancel(dialog)
    }
}
