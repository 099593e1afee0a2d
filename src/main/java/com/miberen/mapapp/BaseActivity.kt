package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.ConfirmDialog
import app.util.DialogHelper

/**
 * Base class for md activities incl. default ActionBar handling
 */
abstract class BaseActivity : AppCompatActivity(), ConfirmDialog.Callback {

    /** enable/disable the (normal) menu action */
    var menuActionEnabled: Boolean = false
        set(value) {
            // Only a real change rebuilds the menu, so assigning the same value again costs
            // nothing.
            if (field != value) {
                field = value
                invalidateOptionsMenu()
            }
        }

    /**
     * Asks for confirmation while the menu action is enabled, else finishes the activity.
     */
    private fun confirmExit() {
        // While the menu action is enabled, leaving asks for confirmation first. Otherwise the
        // activity finishes at once.
        if (menuActionEnabled) {
            val dialog = ConfirmDialog()
            val args = Bundle()
            args.putString("bt.pos.txt", getString(ResourceIds.label_menu))
            args.putString("bt.neg.txt", getString(ResourceIds.label_negative))
            args.putString("title", getString(ResourceIds.title_confirm_exit))
            args.putString("msg", getString(ResourceIds.msg_confirm_exit))
            // The dialog reports back with this code. Positive runs onMenuAction and negative
            // finishes the activity.
            args.putInt("action", DEFAULT_MASK)
            dialog.arguments = args
            DialogHelper.showDialogSafely(this, dialog)
            return
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Override to implement an action for the menu item (if enabled).
     */
    abstract fun onMenuAction()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item is always added and onPrepareOptionsMenu only toggles its visibility.
        menu.add(0, DEFAULT_MASK, 0, ResourceIds.label_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Re-run through invalidateOptionsMenu whenever menuActionEnabled changes.
        menu.findItem(DEFAULT_MASK).isVisible = menuActionEnabled
        return true
    }

    /**
     * Override this to handle additional menu entries
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            DEFAULT_MASK -> {
                // The selection is consumed even while disabled, so it never falls through to a
                // subclass handler.
                if (menuActionEnabled) {
                    onMenuAction()
                }
                return true
            }
            android.R.id.home -> {
                confirmExit()
                return true
            }
        }
        return false
    }

    /**
     * Convenience method for subclasses to enable the default menu action (if used)
     */
    fun enableMenuAction() {
        menuActionEnabled = true
    }

    override fun onBackPressed() {
        // Back follows the same confirmation path as the Up button.
        confirmExit()
    }

    /**
     * overwrite to get ok/nok callback for confirmation dialogs
     *
     * @param requestCode the initially passed request code
     * @param args optional arguments, e.g. selected index
     */
    override fun onDialogPositive(requestCode: Int, args: Intent?) {
        when (requestCode) {
            DEFAULT_MASK -> onMenuAction()
        }
    }

    override fun onDialogNegative(requestCode: Int, args: Intent?) {
        when (requestCode) {
            DEFAULT_MASK -> finish()
        }
    }

    override fun onNeutralAction(requestCode: Int) {}

    override fun onDialogCancelled(requestCode: Int) {
        // NO-OP by default - overwrite in subclass
    }

    companion object {
        /**
         * Serves as both the menu item id and the confirmation request code.
         */
        private const val DEFAULT_MASK = 1609
    }
}
