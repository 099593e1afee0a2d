package app.util

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.dialogs.ConfirmDialog
import com.miberen.mapapp.R.style as DialogTheme

/**
 * Helper to deal with dialogs.
 */
object DialogHelper {

    /**
     * Dismiss the current visible dialog.
     */
    fun dismissDialog(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        // Only finds dialogs shown under the default tag "dialog". Dialogs shown with another tag
        // are not affected.
        val dlg: Fragment? = fm.findFragmentByTag("dialog")
        // A dialog that was found but is not visible is left in place.
        if (dlg != null && dlg.isVisible) {
            fm.beginTransaction()?.remove(dlg)?.commit()
        }
    }

    /**
     * Dismiss the given dialog.
     */
    fun dismissFragment(dlg: Fragment?) {
        if (dlg != null) {
            val fm = dlg.parentFragmentManager
            if (fm != null) {
                val ft: FragmentTransaction? = fm.beginTransaction()
                ft?.remove(dlg)?.commit()
            }
        }
    }

    /**
     * Helper to create a simple info dialog without a title.
     */
    fun createInfoDialog(msg: String): ConfirmDialog = createTitledDialog(null, msg)

    fun createTitledDialog(title: String?, msg: String): ConfirmDialog {
        val dlg = ConfirmDialog()
        val args = Bundle()
        title?.run { args.putString("title", title) }
        args.putString("msg", msg)
        // Info dialogs hide the positive button. Only the message and the negative button remain.
        args.putBoolean("bt.pos.visible", false)
        dlg.arguments = args
        return dlg
    }

    /**
     * Creates a styled info dialog.
     */
    fun createStyledDialog(title: String?, msg: String): ConfirmDialog {
        val dlg = ConfirmDialog()
        val args = Bundle()
        if (title != null) {
            args.putString("title", title)
            // The theme is applied only when a title is given. A dialog without a title keeps the
            // default style.
            dlg.setStyle(DialogFragment.STYLE_NORMAL, DialogTheme.theme)
        }
        args.putString("msg", msg)
        // Unlike createTitledDialog, this hides the negative button rather than the positive one.
        args.putBoolean("bt.neg.visible", false)
        dlg.arguments = args
        return dlg
    }

    /**
     * Show the given dialog via the parent `FragmentManager` of the given fragment.
     *
     * @param dialog the `DialogFragment` to be shown
     * @param add    if 'true' the `DialogFragment` is added via `FragmentTransaction.add()`, else
     *               `DialogFragment.show()` is used for showing the dialog
     */
    fun showChildDialog(fragment: Fragment, dialog: DialogFragment, add: Boolean = false) {
        showOrAddDialog(fragment.parentFragmentManager, dialog, add, "dialog")
    }

    fun showDialogSafely(activity: FragmentActivity?, dialog: DialogFragment, tag: String = "dialog") {
        // Showing a fragment on a finishing or destroyed activity is skipped. Nothing is shown and
        // no error is logged.
        if (activity != null && !activity.isFinishing && !DeviceUtils.isActivityDestroyed(activity)) {
            showDialog(activity.supportFragmentManager, dialog, tag)
        }
    }

    /**
     * Use the given `FragmentManager` and `tag` to show the given `DialogFragment`.
     *
     * @param fm     the `FragmentManager`
     * @param dialog the `DialogFragment` to be shown as dialog
     * @param tag    the identifying tag
     */
    fun showDialog(fm: FragmentManager?, dialog: DialogFragment, tag: String = "dialog") {
        showOrAddDialog(fm, dialog, false, tag)
    }

    /**
     * Use the given `FragmentManager` to show a `DialogFragment`. The `DialogFragment` can either be
     * shown or just added using the given `tag`.
     *
     *
     * The transaction in both cases does the following:
     *
     *  1. Find previous instance of dialogs with the given `tag` and if found remove it
     *  1. Add/Show the instance of the given `DialogFragment`
     *
     * @param dialog the `DialogFragment` to be shown or just added
     * @param add    if 'true' the transaction is just added, otherwise it is shown modal
     */
    fun showOrAddDialog(fm: FragmentManager?, dialog: DialogFragment, add: Boolean, tag: String = "dialog") {
        fm ?: return

        try {
            val ft = fm.beginTransaction()

            // Any earlier dialog with the same tag is removed in the same transaction as the new
            // one. This leaves at most one dialog per tag.
            fm.findFragmentByTag(tag)?.run {
                ft.remove(this) // Remove existing dialog instance
            }

            // The add path commits allowing state loss. DialogFragment.show() commits the
            // transaction itself.
            if (add) ft.add(dialog, tag).commitAllowingStateLoss()
            else dialog.show(ft, tag)
        } catch (e: Exception) {
            // Failures are logged, not thrown, so callers cannot tell whether the dialog appeared.
            AppLog.logErrorTagged(e)
        }
    }

    /**
     * Show an InfoDialog (with no negative button) to show a given message.
     */
    fun showInfoDialog(activity: FragmentActivity, infoMsg: String) {
        // Passing a null title means no theme is set and the negative button is hidden.
        showDialogSafely(activity, createStyledDialog(null, infoMsg))
    }

}
