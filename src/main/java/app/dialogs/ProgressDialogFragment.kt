package app.dialogs

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import res.IdRes
import res.LayoutRes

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

        val contentView = layoutInflater.inflate(LayoutRes.dlgProgress, null)
        progressBar = contentView.findViewById(IdRes.progressBar)
        progressText = contentView.findViewById(IdRes.tvProgress)
        primaryText = contentView.findViewById(IdRes.tvProgress0)
        secondaryText = contentView.findViewById(IdRes.tvProgress1)
        if (args != null && args.containsKey("msg")) {
            builder.setMessage(null)
            progressText.text = args.getString("msg")
        }

        if (!hasCustomContent(args, builder, contentView)) {
            progressBar.isIndeterminate = true
        }

        builder.setView(contentView)
    }

    /**
     * Override this if you need a custom-view.
     */
    @Suppress("UNUSED_PARAMETER")
    protected open fun hasCustomContent(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        return false
    }
}
