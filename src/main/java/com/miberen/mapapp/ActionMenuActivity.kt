/*
 * Base screen for editors with one Save action in the toolbar, disabled until the subclass calls
 * enableMenuAction. enableMenuAction sets a flag and invalidates the menu so onPrepareOptionsMenu
 * re-applies it; onOptionsItemSelected checks the flag again before calling onMenuAction, and the
 * Up arrow just finishes the screen.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen with one action in its toolbar (Save), off until [enableMenuAction]; a tap calls [onMenuAction].
 */
abstract class ActionMenuActivity : AppCompatActivity() {

    /**
     * Not kept in the instance state, so after recreation the action stays off until the subclass
     * enables it again.
     */
    private var actionEnabled = false

    abstract fun onMenuAction()

    /** Turns the toolbar action on. */
    fun enableMenuAction() {
        actionEnabled = true
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The string resource id also serves as the item id, which findItem and
        // onOptionsItemSelected match on.
        menu.add(0, R.string.simple_save, 0, R.string.simple_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.string.simple_save)?.isEnabled = actionEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.simple_save -> if (actionEnabled) onMenuAction()
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
