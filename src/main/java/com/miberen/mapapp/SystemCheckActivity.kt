/*
 * Builds a scrolling list in code and fills it while two series of checks run one at a time on the
 * IO dispatcher: the flavour's resource checks, then its background tasks. Each row first shows
 * the check's name and is rewritten with the outcome once the check returns. After the last row
 * the combined outcome is stored as all_syschecks_passed. Everything runs in lifecycleScope, so
 * leaving the screen cancels the run before the preference is written.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the checks the flavour names ([LayerProvider.createBackgroundTasks]) one after the other, lists each with
 * its result, and stores whether all passed (`all_syschecks_passed`, which the About and options screens show).
 */
class SystemCheckActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(list) })
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }

        // orEmpty makes a flavour that returns null skip this series instead of failing.
        val checks = MapAppSpecificsProvider.get(this).createBackgroundTasks(application).orEmpty()
        lifecycleScope.launch {
            var allOk = true
            for (check in checks) {
                val row = TextView(this@SystemCheckActivity).apply { text = check.getFileName(this@SystemCheckActivity) }
                list.addView(row)
                // The checks run strictly one after another, and the next row appears only after
                // the previous check has returned.
                val result = withContext(Dispatchers.IO) { check.check(this@SystemCheckActivity, AppHelper.getBaseCacheDir(this@SystemCheckActivity)) }
                row.text = "${check.getFileName(this@SystemCheckActivity)}: $result"
                // One result other than Ok fails the whole run, because allOk can never turn back
                // to true.
                allOk = allOk && result == ResourceChecker.CheckResult.Ok
            }
            // the flavour's background tasks (the pro version check): each runs, then prepares on this screen
            val cacheDir = AppHelper.getBaseCacheDir(this@SystemCheckActivity)
            for (task in MapAppSpecificsProvider.get(this@SystemCheckActivity).createBackgroundTasksList(application).orEmpty()) {
                val row = TextView(this@SystemCheckActivity).apply { text = task.getTitle(this@SystemCheckActivity) }
                list.addView(row)
                val result = withContext(Dispatchers.IO) { task.check(this@SystemCheckActivity, cacheDir) }
                // The row shows the task's own summary rather than the returned state, so it reads
                // whatever the task reports after check.
                row.text = "${task.getTitle(this@SystemCheckActivity)}: ${task.getSummary(this@SystemCheckActivity)}"
                (task as? AbstractTask)?.prepare(this@SystemCheckActivity, cacheDir)
                // Only the Error state fails the run, and every other TaskState counts as passed.
                allOk = allOk && result != BackgroundTask.TaskState.Error
            }
            list.addView(TextView(this@SystemCheckActivity).apply {
                setText(if (allOk) R.string.allChecksPassed else R.string.checksFailed)
            })
            // The core-ktx edit block applies asynchronously by default, so the value may reach
            // disk after this screen has moved on.
            PreferenceManager.getDefaultSharedPreferences(this@SystemCheckActivity).edit {
                putBoolean("all_syschecks_passed", allOk)
            }
        }
    }
}
