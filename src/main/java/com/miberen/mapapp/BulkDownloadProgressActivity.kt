/*
 * Shows and controls the progress of a bulk map-tile download that runs in a long-running task
 * service. Once the view model has read the intent, a task runner is created. When it connects,
 * the activity either starts a new cache task built from the selected or pending map info, or
 * attaches to the task already running. Tile events from the task go to the progress view, and
 * service callbacks are posted to the UI thread to refresh the gauge, counters and details. A
 * three-state menu item (stop, restart, disabled) follows the task's lifecycle, and a successful
 * finish opens the cached-maps list.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lrt.AbstractCacheMapLongRunningTask
import com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2
import com.miberen.mapapp.lrt.CacheMapBBoxLongRunningTask
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.lrt.LongRunningTaskServiceCallback
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.ProgressGaugeView
import app.dialogs.ConfirmDialog
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.string as StringRes
import app.model.ItemType as TaskKind
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.FileUtils2
import app.util.Measure
import app.util.UnitFormatter
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

class BulkDownloadProgressActivity : AppCompatActivity(), LongRunningTaskRunner.TaskCompletionListener,
    AbstractCacheMapLongRunningTask.TaskListener, ConfirmDialog.Callback {
    /**
     * Map info chosen for a new download. When both are set, it takes precedence over
     * pendingMapInfo in onConnected.
     */
    private var selectedMapInfo: BulkDownloadManager.CachedMapInfo? = null
    private var pendingMapInfo: BulkDownloadManager.CachedMapInfo? = null

    private lateinit var cacheRoot: File
    /**
     * The cache task whose progress is shown. It is set only by attachTask and is read by the
     * restart menu action and by every UI refresh.
     */
    private var runningTask: AbstractCacheMapLongRunningTask? = null

    /**
     * Drives the icon, title and enabled flag of the single menu item in onPrepareOptionsMenu, and
     * how onOptionsItemSelected reacts to it.
     */
    private var menuState: MenuState = MenuState.STOP

    private lateinit var rootView: View
    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView
    private lateinit var tvDetails: TextView
    private lateinit var dfProgress: CCirculaProgressView
    private lateinit var dfTimeRemain: CLabel
    private lateinit var dfTilesCount: MultilineCLabel
    private lateinit var clTilesLoad: CLabel
    private lateinit var clTilesExisting: CLabel
    private lateinit var clTilesFailed: CLabel
    private lateinit var clBytesLoad: CLabel
    private lateinit var clFreeSpace: CLabel
    private lateinit var clNetSpeed: CLabel

    private var taskRunner: LongRunningTaskRunner? = null
    /**
     * Locale number format with the grouping separator forced to '.', so 1234567 is shown as
     * "1.234.567" in the tile counter.
     */
    private val numberFormat: DecimalFormat = run {
        val nf = NumberFormat.getInstance() as DecimalFormat
        nf.decimalFormatSymbols = nf.decimalFormatSymbols.apply {
            groupingSeparator = '.'
        }
        nf
    }
    private val unitSettings = Measure()

    /**
     * Lets the task description and zoom range be written into tvDetails only on the first UI
     * refresh.
     */
    private var detailsPending: Boolean = true

    private val viewModel: BulkDownloadViewModel by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cache directory whose usable space is shown as free space on every refresh.
        cacheRoot = AppHelper.getBaseCacheDir(this)

        setContentView(R.layout.activity_bulk_download_progress)

        rootView = findViewById(android.R.id.content)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            EdgeToEdgeHelper.applyInsets(rootView)
            enableEdgeToEdge()
        }
        bulkDownloadProgressView = findViewById(R.id.bulk_download_progress_view)
        tvDetails = findViewById(R.id.tv_details)
        dfProgress = findViewById<CCirculaProgressView>(R.id.df_progress).apply {
            unitView?.text = "%"
            (valueView as ProgressGaugeView).colorRemain =
                ContextCompat.getColor(this@BulkDownloadProgressActivity, ColorRes.md_light_green_100)
        }
        dfTimeRemain = findViewById<CLabel>(R.id.df_time_remain).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
            unitView?.text = ""
        }
        dfTilesCount = findViewById<MultilineCLabel>(R.id.df_tiles_count).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clTilesLoad = findViewById<CLabel>(R.id.cl_tiles_load).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clTilesExisting = findViewById<CLabel>(R.id.cl_tiles_existing).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clTilesFailed = findViewById<CLabel>(R.id.cl_tiles_failed).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clBytesLoad = findViewById<CLabel>(R.id.cl_bytes_load).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clFreeSpace = findViewById<CLabel>(R.id.cl_free_space).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clNetSpeed = findViewById<CLabel>(R.id.cl_net_speed).apply {
            (valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Keeping the screen on is the default when the preference has never been set.
        val doesntLock = prefs.getBoolean("cb_keep_display_active", true)
        if (doesntLock) {
            rootView.keepScreenOn = true
        }

        // The task runner exists only after this callback runs. Until then every taskRunner?. call
        // in the menu, back-key and dialog handlers does nothing.
        viewModel.startFromIntent(this, intent) { selectedMapInfo, pendingMapInfo ->
            this.selectedMapInfo = selectedMapInfo
            this.pendingMapInfo = pendingMapInfo
            // The service callback stub and this activity, as completion listener, are both handed
            // to the runner.
            taskRunner = LongRunningTaskRunner(this, taskListener, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only one item is added, with id Menu.FIRST. onPrepareOptionsMenu and
        // onOptionsItemSelected both look it up by that id.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, ResourceIds2.stop).apply {
            setIcon(DrawableRes.ic_stop_initial)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the runner's service binding. The runner may be null if the view model callback
        // never ran.
        taskRunner?.unbind()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the runner reports a running task, Back closes the screen at once. Otherwise a
            // confirmation dialog is shown, and its result arrives in onDialogPositive or
            // onDialogNegative.
            if (taskRunner?.isTaskRunning() == true) {
                finish()
            } else {
                val dlg = ConfirmDialog()
                val args = Bundle()
                args.putString("msg", getString(StringRes.bulk_download_in_progress))
                args.putString("bt.pos.txt", getString(ResourceIds2.dialog_bt_pos))
                args.putString("bt.neg.txt", getString(ResourceIds2.stop))
                // Action code passed through the dialog arguments. Neither dialog callback here
                // checks it.
                args.putInt("action", 45654)
                dlg.arguments = args
                DialogHelper.showDialogSafely(this, dlg)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == Menu.FIRST) {
            when (menuState) {
                MenuState.STOP -> {
                    // Cancels the runner's current task and disables the item until a result or a
                    // newly attached task changes the state again.
                    taskRunner?.getCurrentTask()?.apply {
                        cancel2()
                        menuState = MenuState.DISABLED
                        invalidateOptionsMenu()
                    }
                }
                MenuState.RESTART -> {
                    // Restarts the same task object after cleanup. If the runner returns -1, the
                    // menu state stays RESTART so the user can try again.
                    runningTask?.apply {
                        cleanup()
                        if (taskRunner?.startTaskOrShowError(
                                this@BulkDownloadProgressActivity, supportFragmentManager, this
                            ) == -1) {
                            return true
                        }
                        menuState = MenuState.DISABLED
                        invalidateOptionsMenu()
                    }
                }
                else -> {}
            }
            return true
        }

        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemStop = menu.findItem(Menu.FIRST)
        when (menuState) {
            MenuState.STOP -> {
                // STOP and RESTART change only the icon and title. The enabled flag is written
                // only in the DISABLED branch.
                itemStop.setIcon(DrawableRes.ic_stop)
                itemStop.setTitle(ResourceIds2.stop)
            }
            MenuState.RESTART -> {
                itemStop.setIcon(DrawableRes.ic_restart)
                itemStop.setTitle(ResourceIds2.restart)
            }
            MenuState.DISABLED -> {
                itemStop.setIcon(DrawableRes.ic_stop_disabled)
                itemStop.setEnabled(false)
            }
        }
        return true
    }

    fun onActionNone(actionCode: Int) {
    }

    fun onActionCancel(actionCode: Int) {
    }

    override fun onProgress(tx: Long, ty: Long, zoom: Int) {
        // Tile-level callbacks from the cache task are forwarded unchanged to the progress view,
        // which draws the tile grid.
        bulkDownloadProgressView.onProgress(tx, ty, zoom)
    }

    override fun onTileSkipped(tx: Long, ty: Long, zoom: Int) {
        bulkDownloadProgressView.onTileSkipped(tx, ty, zoom)
    }

    override fun onTileSaved(tx: Long, ty: Long, zoom: Int, path: String?) {
        bulkDownloadProgressView.onTileSaved(tx, ty, zoom, path)
    }

    override fun onLevelRange(zoom: Int, xStart: Long, yStart: Long, xEnd: Long, yEnd: Long) {
        bulkDownloadProgressView.onLevelRange(zoom, xStart, yStart, xEnd, yEnd)
    }

    override fun onConnected() {
        // start a task for the given map info, else attach to the task that is already running
        val selected = selectedMapInfo
        // A null result from createTask, for example when no tiled layer is available, falls
        // through to attaching to the current task.
        val task = when {
            selected != null -> {
                createTask(selected)
            }
            pendingMapInfo != null -> {
                pendingMapInfo?.let { createTask(it) }
            }
            else -> {
                null
            }
        }
        if (task != null) {
            taskRunner?.startTaskIfBound(task)
        } else {
            // If there is nothing to start and no cache-map task to attach, a short toast is shown
            // and the screen closes.
            if (!attachTask(taskRunner?.getCurrentTask())) {
                Toast.makeText(this, ResourceIds2.no_running_task, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * A "track" or "route" type builds an along-path task with the matching TaskKind and the
     * preferred radius. Any other type builds a bounding-box task, and then bbox must be non-null
     * or the !! throws.
     */
    private fun createTask(mapInfo: BulkDownloadManager.CachedMapInfo): AbstractCacheMapLongRunningTask? {
        val layer = viewModel.getTiledMapLayer() ?: return null
        return if (mapInfo.type == "track" || mapInfo.type == "route") {
            val type = if (mapInfo.type == "track") TaskKind.Track else TaskKind.Route
            CacheMapAlongTrackOrRouteLongRunningTask2(
                this,
                type,
                layer,
                mapInfo.fromZoom,
                mapInfo.toZoom,
                mapInfo.baseScale,
                mapInfo.itemId,
                mapInfo.id,
                getAlongPathRadius()
            )
        } else {
            CacheMapBBoxLongRunningTask(
                this,
                layer,
                mapInfo.bbox!!,
                mapInfo.fromZoom,
                mapInfo.toZoom,
                mapInfo.baseScale,
                mapInfo.id
            )
        }
    }

    /**
     * Reads the radius from a string preference that defaults to "1". A value that cannot be
     * parsed is logged and also gives 1.
     */
    private fun getAlongPathRadius(): Int {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val radiusStr = prefs.getString("list_cache_along_path_radius", "1")
            if (radiusStr != null) {
                return Integer.parseInt(radiusStr)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return 1
    }

    private fun attachTask(task: LongRunningTask?): Boolean {
        // Only cache-map tasks can be shown, so any other task type, or null, makes callers treat
        // the attach as failed.
        if (task !is AbstractCacheMapLongRunningTask) return false
        task.listener = this
        val lvl = task.tileRange
        if (lvl != null) {
            // Replays the current level range so that a view attached mid-download draws the right
            // tile grid straight away.
            bulkDownloadProgressView.onLevelRange(lvl.zoom, lvl.minX, lvl.minY, lvl.maxX, lvl.maxY)
        }
        runningTask = task
        // Posted so that the title and menu reset run on the UI thread after this call returns.
        rootView.post { onTaskReady(this) }
        return true
    }

    private val taskListener = object : LongRunningTaskServiceCallback.Stub() {
        // Only ever set to AwaitingTermination, so the awaiting-termination UI change below runs
        // once for the lifetime of this stub.
        private var lastState: LongRunningTask.TaskState? = null

        override fun onResult(key: String?, payload: String?, success: Boolean) {
            // Results that arrive after the activity is no longer usable, or before a task was
            // attached, are ignored.
            if (!DeviceUtils.isUsable(this@BulkDownloadProgressActivity)) return
            val task = runningTask ?: return
            // Passing success as the third argument sets the gauge to 100% only on success. On
            // failure, updateDetails sets the gauge from the task's counters instead.
            updateUI(100, 100, success)
            rootView.post { updateDetails(payload, this@BulkDownloadProgressActivity, success, task) }
            // Detaches this activity from the finished task so it gets no further tile events.
            task.listener = null
        }

        override fun onTaskUpdate(task: LongRunningTask?) {
            attachTask(task)
        }

        override fun onProgress(key: String?, done: Long, total: Long, intermediateResult: CharSequence?) {
            updateUI(done, total, true)
        }

        private fun updateDetails(payload: String?, activity: BulkDownloadProgressActivity, success: Boolean, task: AbstractCacheMapLongRunningTask) {
            if (!payload.isNullOrBlank()) {
                tvDetails.text = payload
            } else {
                tvDetails.setText(if (success) ResourceIds2.download_finished else ResourceIds2.download_failed)
            }

            // A failed task with a bulk download id of -1 cannot be offered for restart, so the
            // item is disabled.
            menuState = if (success || task.bulkDownloadId == -1L) MenuState.DISABLED else MenuState.RESTART
            invalidateOptionsMenu()

            if (success) {
                bulkDownloadProgressView.markFinished()
                bulkDownloadProgressView.invalidate()
                val intent = Intent(activity, CachedMapsListActivity::class.java)
                // The id is passed so the list can select this download. It is omitted when it is
                // -1.
                if (task.bulkDownloadId != -1L) intent.putExtra("selected_blkDlId", task.bulkDownloadId)
                startActivity(intent)
                finish()
            } else {
                // Progress counts saved and skipped tiles. For example, 30 done plus 10 skipped
                // out of 200 gives 20.0. With totalCount 0 the double division yields NaN or
                // Infinity instead of throwing.
                val progress = (task.doneCount + task.skippedCount).toDouble() / task.totalCount * 100.0
                val pv = dfProgress.valueView as ProgressGaugeView
                pv.currentProgress = progress
                pv.invalidate()
            }
        }

        // Called from service callbacks. All view changes are posted through rootView so they run
        // on the UI thread.
        private fun updateUI(progress: Long, total: Long, indeterminate: Boolean) {
            AppLog.logDebug("BDPF#updateUI $progress / $total")
            rootView.post { updateUIOnMain(this@BulkDownloadProgressActivity, indeterminate, progress, total) }
        }

        private fun updateUIOnMain(
            activity: BulkDownloadProgressActivity,
            indeterminate: Boolean,
            progress: Long,
            total: Long
        ) {
            activity.bulkDownloadProgressView.invalidate()
            // Despite its name, this flag decides whether the gauge is updated. For example, 50 of
            // 200 gives 25.0%.
            if (indeterminate) {
                val current = progress.toDouble() / total * 100.0
                val pv = activity.dfProgress.valueView as ProgressGaugeView
                pv.currentProgress = current
                pv.invalidate()
            }
            // Counters and labels need an attached task. Until one exists, only the progress view
            // is redrawn.
            val t = activity.runningTask ?: return
            // A negative ETA means the task cannot estimate it yet, so a fixed "unknown" string is
            // shown instead of a duration.
            if (t.getEtaMillis() < 0) {
                (activity.dfTimeRemain.valueView as AdjustingTextView).text = activity.getString(StringRes.eta_unknown)
            } else {
                activity.dfTimeRemain.value = UnitFormatter.formatDuration(t.getEtaMillis(), activity.unitSettings)
            }
            (activity.dfTilesCount.valueView as AdjustingTextView).text = "${activity.numberFormat.format(t.doneCount + t.skippedCount)}\n${
                activity.numberFormat.format(
                    t.totalCount
                )
            }"
            (activity.clTilesLoad.valueView as AdjustingTextView).text = t.doneCount.toString()
            (activity.clTilesExisting.valueView as AdjustingTextView).text = t.skippedCount.toString()
            (activity.clTilesFailed.valueView as AdjustingTextView).text = t.processedCount.toString()
            activity.clBytesLoad.value = UnitFormatter.formatBytes(t.bytesTotal, activity.unitSettings)
            // Free space is read again from the cache directory on every refresh.
            activity.clFreeSpace.value = UnitFormatter.formatBytes(activity.cacheRoot.usableSpace, activity.unitSettings)
            activity.clNetSpeed.value = UnitFormatter.formatSpeedDefault(t.speed, activity.unitSettings)
            if (activity.detailsPending) {
                activity.tvDetails.text = "${t.getDescription(activity)} (${t.fromZoom} - ${t.toZoom})"
                activity.detailsPending = false
            }
            // When the task is winding down after a cancel, the menu is disabled and the details
            // text is replaced, one time only.
            if (t.state == LongRunningTask.TaskState.AwaitingTermination) {
                if (lastState != t.state) {
                    activity.tvDetails.setText(StringRes.awaiting_termination)
                    activity.menuState = MenuState.DISABLED
                    activity.invalidateOptionsMenu()
                    lastState = t.state
                }
            }
        }
    }

    /**
     * Runs after a post, so it checks again that the activity is still usable before it touches
     * views, title or menu.
     */
    private fun onTaskReady(activity: BulkDownloadProgressActivity) {
        if (DeviceUtils.isUsable(activity)) {
            activity.tvDetails.setText(StringRes.bulk_download_in_progress)
            val t = activity.runningTask
            activity.title = t?.getDescription(activity)
            // A newly attached task always starts with Stop available, which also takes the menu
            // out of RESTART or DISABLED.
            activity.menuState = MenuState.STOP
            activity.invalidateOptionsMenu()
        }
    }

    private enum class MenuState {
        STOP,
        RESTART,
        DISABLED
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {
        val task = taskRunner?.getCurrentTask()
        // The negative button is labelled as stop: it cancels the runner's current task, if any,
        // before closing the screen.
        task?.cancel2()
        finish()
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        // The positive button only closes the screen and leaves the task running in the service.
        finish()
    }

    companion object
}
