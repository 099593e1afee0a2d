/*
 * Shows how many search history entries exist and lets the user clear them with one button.
 * onCreate binds the views and starts a count query. Each query runs off the main thread, then
 * writes the pluralized count, toggles the question, relabels the button and records whether the
 * history is empty. A click closes the activity when the last count was zero; otherwise it clears
 * the history behind a progress overlay and counts again.
 */
package com.miberen.mapapp.prefs

import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.db.SearchManager
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.R
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.ToolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Simple activity that displays the number of search history entries
 * and asks the user to delete them.
 *
 */
class DeleteSearchHistoryEntriesActivity : ToolbarActivity() {

    private lateinit var tvEntries: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var btDelete: Button
    private lateinit var prgContainer: View

    private lateinit var searchMan: SearchManager

    /**
     * Stays false until the first count finishes, so an early click goes to deleteEntries.
     */
    private var emptyHistory: Boolean = false

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_del_srch_history_entries)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }

        tvEntries = findViewById(R.id.tv_entry_count)
        tvQuestion = findViewById(R.id.tv_should_i_delete)
        btDelete = findViewById(R.id.btn_delete)
        prgContainer = findViewById(R.id.progress_container)

        prgContainer.visibility = View.GONE
        btDelete.setOnClickListener { onDeleteClicked(it) }

        searchMan = SearchManager.getInstance(this)

        updateEntryCount()
    }

    private fun deleteEntries() {
        scope.launch {
            prgContainer.visibility = View.VISIBLE

            withContext(Dispatchers.Default) {
                // The overlay stays visible until this returns; the recount after it switches the
                // screen to its close state once the history is empty.
                searchMan.clearHistory()
            }

            prgContainer.visibility = View.GONE
            updateEntryCount()
        }
    }

    private fun onDeleteClicked(view: View) {
        if (emptyHistory) finish()
        else deleteEntries()
    }

    private fun updateEntryCount() {
        scope.launch {
            val entryCount = withContext(Dispatchers.Default) { searchMan.getHistoryCount() }

            // entryCount is passed twice, once to choose the plural form and once as its format
            // argument, so 3 picks the form for 3 and fills in 3.
            val entryText = resources.getQuantityString(StyleResourceIds.searchHistoryEntries, entryCount, entryCount)
            tvEntries.text = getString(R.string.enty_cnt, entryText)

            if (entryCount > 0) {
                tvQuestion.visibility = View.VISIBLE
                btDelete.setText(AppResources2.StringRes.DELETE)
                btDelete.visibility = View.VISIBLE
            } else {
                tvQuestion.visibility = View.GONE
                btDelete.setText(R.string.close)
            }
            emptyHistory = entryCount <= 0
        }
    }
}
