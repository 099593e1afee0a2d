package dialogs

import android.app.AlertDialog
import android.os.Bundle
import app.dialogs.ConfirmDialog
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R

/**
 * Shown when the cache directory on the current storage cannot be written: offers to choose another
 * storage location (positive button) or to leave the app. The answer goes to the host's [ConfirmDialog.Callback]
 * with the "action" code of the arguments.
 */
class ImportTaskFragment : ConfirmDialog() {

    override fun prepareBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val ctx = requireContext()
        if (args?.getString("title") == null) {
            builder.setTitle(R.string.cache_dir_not_writable_title)
        }
        if (args?.getString("msg") == null) {
            builder.setMessage(ctx.getString(R.string.cache_dir_not_writable_msg, AppHelper.getBaseCacheDir(ctx).absolutePath))
        }
        isCancelable = false
    }
}
