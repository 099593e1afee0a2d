package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Baseclass for all Activities that use the toolbar _only_.
 *
 * @param layoutId the ID for the layout to apply.
 *
 * @see [androidx.appcompat.app.AppCompatActivity]
 */
abstract class ToolbarActivity(private val layoutId: Int = -1) : AppCompatActivity() {

    /**
     * Called on pressing the up navigation ("<-"-icon in the actionbar").
     */
    protected open fun closeScreen() {
        finish()
    }

    /**
     * @see [androidx.appcompat.app.AppCompatActivity.onCreate]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The default -1 skips setContentView so a subclass can set its content itself.
        if (layoutId != -1) {
            setContentView(layoutId)
        }

        // supportActionBar is null when the theme has no action bar, so each call is guarded.
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * @see [androidx.appcompat.app.AppCompatActivity.onOptionsItemSelected]
     *
     * @param item See [android.view.MenuItem]
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow goes through closeScreen so subclasses can change what leaving does;
            // other items reach the superclass.
            android.R.id.home -> {
                closeScreen()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
