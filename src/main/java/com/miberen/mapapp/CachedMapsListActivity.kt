/*
 * Shows every cached map download known to BulkDownloadManager in a one- or two-column
 * RecyclerView grid, loading the list on an IO coroutine each time the activity resumes. Selecting
 * rows opens a contextual action mode whose items view, inspect, rename, delete or resume the
 * first selected download. Long-running cache and delete tasks run through a LongRunningTaskRunner
 * that is created in onResume and unbound in onPause. While a listed task runs, its callbacks show
 * a non-cancelable progress dialog and disable the list, then reload the list when a result
 * arrives. Deleting a download with files takes a checkbox dialog (action 1) and, when other
 * downloads overlap, a confirm dialog (action 2), whose results come back through onCheckboxResult
 * and onDialogPositive.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ConfirmDialog
import app.dialogs.ItemSelectionHost as RenameDialogFragment
import app.dialogs.RouteDialogFragment
import app.tiles.ThumbnailCache
import app.tiles.TileMapRenderer
import app.util.AppLog
import app.util.DateFormatter
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ErrorFormatter
import app.util.FileUtils2
import util.PermissionHelper
import app.util.PhotoHelper
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.lrt.CacheMapBBoxLongRunningTask
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask
import com.miberen.mapapp.lrt.FakeTask
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.lrt.LongRunningTaskProgressDialogFragment
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.lrt.LongRunningTaskServiceCallback
import com.miberen.mapapp.lrt.UpdateCachedMapInfoTask
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.ui.SelectableImageView
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the dialog, adapter, route-change and task-runner listener interfaces so that each of
 * those collaborators calls back into this activity rather than into separate objects.
 */
class CachedMapsListActivity : ToolbarActivity(),
    LongRunningTaskProgressDialogFragment.LongRunningTaskProgressDialogButtonHandler,
    SelectableListAdapter.SelectionListener, ConfirmDialog.Callback,
    RouteDialogFragment.CheckboxListener, RenameDialogFragment.ItemSelectionListener, RouteChangeListener,
    LongRunningTaskRunner.TaskCompletionListener {

    companion object {
        /**
         * Task ids this screen reacts to: the task callbacks and onConnected ignore every task
         * whose id is not in this list.
         */
        private val LONG_RUNNING_TASK_IDS = listOf(
            CacheMapBBoxLongRunningTask.TAG,
            "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2",
            "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
            "com.miberen.mapapp.lrt.FakeTask",
        )
    }

    /**
     * Contextual action bar shown while at least one row is selected; updateActionMode creates it
     * and keeps its selectedIds current.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        /**
         * All activated ids at the time the callback is created
         */
        var selectedIds: LongArray = checkedIds.toLongArray()

        /**
         * Item ids are the ones added in onCreateActionMode. Every branch acts only on the first
         * selected id, even though the adapter allows multi-select. An empty selection returns
         * false, so no item is consumed.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedIds.isEmpty()) return false
            return when (item.itemId) {
                // With downloaded files, the checkbox dialog is shown and its answer arrives in
                // onCheckboxResult under action 1; without files, only the download record is
                // removed straight away. The action mode stays open in both cases.
                1 -> { // delete
                    val blkId = selectedIds.first()
                    if (bulkMan.hasDownloadedFiles(blkId)) {
                        val confirmDialog = RouteDialogFragment()
                        val args = Bundle()
                        args.putString("msg", getString(R.string.boa_delete_files_confirm_msg))
                        args.putString("bt.pos.txt", getString(R.string.menu_delete))
                        args.putString("cb.text", getString(R.string.boa_delete_files_includes_overlay_maps))
                        args.putBoolean("cb.checked", true)
                        // The passthrough bundle carries the download id under the key that
                        // onCheckboxResult looks for.
                        args.putParcelable("com.miberen.mapapp.ptbundle", Bundle().also { ptbundle ->
                            ptbundle.putLong("com.miberen.mapapp.blkDlId", blkId)
                        })
                        args.putInt("action", 1)
                        confirmDialog.arguments = args
                        DialogHelper.showDialog(this@CachedMapsListActivity.supportFragmentManager, confirmDialog)
                    } else {
                        bulkMan.deleteDownload(blkId)
                    }
                    true
                }
                // Opens the coverage screen for the first selected download, passed as "_id", and
                // closes the action mode.
                2 -> {
                    val intent = Intent(
                        this@CachedMapsListActivity,
                        CacheCoverageActivity::class.java
                    )
                    intent.putExtra("_id", selectedIds[0])
                    this@CachedMapsListActivity.startActivity(intent)
                    finishActionMode()
                    true
                }
                // Rename: the dialog is prefilled with the current name. The !! throws if the
                // download no longer exists.
                3 -> {
                    val mapInfo = bulkMan.getDownload(selectedIds.first())
                    val frg = RenameDialogFragment()
                    val args = Bundle()
                    args.putString("requestKey", "rename")
                    args.putString("name.sug", mapInfo!!.name)
                    args.putString(
                        "name.hint",
                        this@CachedMapsListActivity.getString(R.string.name)
                    )
                    args.putLongArray("itemIds", this.selectedIds)
                    args.putInt("action", 3)
                    frg.arguments = args
                    val fmgr = this@CachedMapsListActivity.supportFragmentManager

                    // Registered with the activity as lifecycle owner; registering again for
                    // "rename" replaces the previous listener. Only the first returned id is
                    // renamed, with surrounding whitespace trimmed. onDialogResult applies the
                    // same update for action 3.
                    fmgr.setFragmentResultListener(
                        "rename",
                        this@CachedMapsListActivity
                    ) { key, result ->
                        when (key) {
                            "rename" -> {
                                result.getString("name")?.let { name ->
                                    result.getLongArray("itemIds")?.let { itemIds ->
                                        if (itemIds.isNotEmpty()) {
                                            val values = ContentValues()
                                            values.put("name", name.trim())
                                            bulkMan.updateDownloadValues(itemIds[0], values)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DialogHelper.showOrAddDialog(fmgr, frg, true)
                    true
                }
                // Resumes downloading only when the activity is usable and
                // PermissionHelper.checkAccess, given the download id and 4, returns true.
                // Otherwise nothing happens, but the item still counts as handled.
                4 -> {
                    bulkMan.getDownload(selectedIds[0])?.let {
                        if (DeviceUtils.isUsable(this@CachedMapsListActivity)) {
                            val havePermission = PermissionHelper.checkAccess(
                                this@CachedMapsListActivity,
                                it.id,
                                4
                            )
                            if (havePermission) {
                                finishActionMode()
                                startBulkDownloadProgress(it)
                            }
                        }
                    }
                    true
                }
                // Only a download with a bounding box opens the map. SINGLE_TOP lets an existing
                // map activity on top of the stack receive the intent instead of a new instance
                // being created. The extras name the cached layer view and the download id.
                5 -> {
                    val mapInfo = bulkMan.getDownload(selectedIds[0])
                    if (mapInfo?.bbox != null) {
                        val msa =
                            MapAppSpecificsProvider.get(this@CachedMapsListActivity).getMapActivityClass()
                        val frg = Intent(this@CachedMapsListActivity, msa)
                        frg.action = Intent.ACTION_VIEW
                        frg.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        frg.putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                        frg.putExtra("blkDlId", mapInfo.id)
                        this@CachedMapsListActivity.startActivity(frg)
                        finishActionMode()
                    }
                    true
                }
                // Opens the details screen with the id under "blk_id" and ends the action mode.
                6 -> {
                    val intent = Intent(this@CachedMapsListActivity, CachedMapDetailsActivity::class.java)
                    intent.putExtra("blk_id", selectedIds.first())
                    this@CachedMapsListActivity.startActivity(intent)
                    finishActionMode()
                    true
                }
                // Runs an UpdateCachedMapInfoTask for the first selected id, or shows an error if
                // it cannot start. The action mode stays open.
                7 -> {
                    longTaskHelper.startTaskOrShowError(
                        this@CachedMapsListActivity,
                        this@CachedMapsListActivity.supportFragmentManager,
                        UpdateCachedMapInfoTask(this@CachedMapsListActivity, *longArrayOf(selectedIds[0]))
                    )
                    true
                }
                else -> false
            }
        }

        /**
         * The ids given here are the codes dispatched in onActionItemClicked. Items appear in the
         * order they are added: view map, coverage, details, delete, continue download, rename.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 5, 0, R.string.miberen_boa_action_view_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 2, 0, R.string.coverage).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, R.string.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 1, 0, R.string.menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 4, 0, R.string.menu_continue_bulk_download)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 3, 0, R.string.menu_rename)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Runs both when the user closes the bar and after finish(). It clears the adapter
         * selection and drops both references, so the next selection creates a fresh mode.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            adapter?.clearSelection()
            actionMode = null
            actionModeCallback = null
        }

        /**
         * The menu is left unchanged; invalidate() in updateActionMode calls this method.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true
    }

    /**
     * Row holder; onCheckedChanged copies the checked state to the text views' selected state so
     * that state-dependent styling follows the selection. The thumbnail is passed to bindSelection
     * instead.
     */
    private class CachedMapViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val labelView: TextView = itemView.findViewById(R.id.label)
        val countView: TextView = itemView.findViewById(R.id.count)
        val thumbView: SelectableImageView = itemView.findViewById(R.id.image)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val descriptionView: TextView = itemView.findViewById(R.id.description)
        val sizeView: TextView = itemView.findViewById(R.id.size)
        val infoView: TextView = itemView.findViewById(R.id.info)
        val typeView: TextView = itemView.findViewById(R.id.type)

        override fun onCheckedChanged(isChecked: Boolean) {
            titleView.isSelected = isChecked
            subtitleView.isSelected = isChecked
            dateView.isSelected = isChecked
            labelView.isSelected = isChecked
            countView.isSelected = isChecked

            nameView.isSelected = isChecked
            descriptionView.isSelected = isChecked
            sizeView.isSelected = isChecked
            infoView.isSelected = isChecked
            typeView.isSelected = isChecked
        }
    }

    /**
     * The adapter works on its own mutable copy of the loaded list.
     */
    private class CachedMapsAdapter(
        ctx: Context,
        cachedMapItems: List<BulkDownloadManager.CachedMapInfo>,
        selectionListener: SelectableListAdapter.SelectionListener
    ) : SelectableListAdapter(
        ctx,
        cachedMapItems.toMutableList(),
        selectionListener
    ) {
        /**
         * The % suffix multiplies by 100, so 0.456 formats as "45.6%".
         */
        private val percentFormat = DecimalFormat("###.#%")
        private val bulkDownloadManager = BulkDownloadManager.getInstance(ctx)
        /**
         * Thumbnail loads finish through this callback: success refreshes the row at itemPos, or
         * the whole list when the position is -1. Failures are ignored.
         */
        private val bitmapLoader: ThumbnailCache =
            ThumbnailCache(ctx) { success, itemPos ->
                if (success) {
                    if (itemPos != -1) {
                        notifyItemChanged(itemPos)
                    } else {
                        notifyDataSetChanged()
                    }
                }
            }

        private val thumbSize =
            ctx.resources.getDimensionPixelSize(R.dimen.miberen_boa_thumb_size)

        /**
         * Memoizes each download's bounding-box centre by id for as long as this adapter lives;
         * loadCachedMaps builds a new adapter on each reload.
         */
        private val pointCache = HashMap<Long, AGeoPoint>()

        /**
         * Returns the cached centre if present, otherwise computes it from the bbox and stores it.
         * Downloads without a bbox return null and are never cached, so they are re-checked on
         * each bind.
         */
        private fun getCachedPoint(mapInfo: BulkDownloadManager.CachedMapInfo): AGeoPoint? {
            val id = mapInfo.id
            if (pointCache.containsKey(id)) {
                return pointCache[id]!!
            }
            return mapInfo.bbox?.let {
                val point = it.getCenter()
                pointCache[id] = point
                point
            }
        }

        /**
         * Maps the stored type to a display label. Any other type, or null, yields null, which is
         * then passed to setStringOrHide.
         */
        private fun getTypeLabel(ctx: Context, type: String?): String? {
            return when(type) {
                "bbox" -> ctx.getString(R.string.boundingbox)
                "route" -> ctx.getString(R.string.route)
                "track" -> ctx.getString(R.string.track)
                else -> null
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CachedMapViewHolder {
            val view = inflater.inflate(R.layout.boa_cached_maps_list_item, parent, false)
            return CachedMapViewHolder(view)
        }

        /**
         * Binds one download: the title shows the formatted timestamp, the subtitle the name, and
         * the date view the tcName value.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as CachedMapViewHolder
            val mapInfo = items[position] as BulkDownloadManager.CachedMapInfo
            val context = ctx
            vh.titleView.text = DateFormatter.formatDateTime(java.util.Date(mapInfo.timestamp))
            vh.subtitleView.text = mapInfo.name
            vh.dateView.text = mapInfo.tcName
            vh.infoView.text =
                context.getString(R.string.tiles_young) + ": " + mapInfo.fromZoom + "  - " + mapInfo.toZoom
            // Negative byte counts are shown as zero.
            vh.sizeView.text =
                UnitFormatter.formatBytesText(context, max(0L, mapInfo.sizeBytes))

            // Files counted as fetched are downloaded plus already existing ones, floored at 0;
            // for example, 30 downloaded and 10 existing give 40.
            val fetched = max(0, (mapInfo.filesDownloaded + mapInfo.filesExisting).toInt())
            vh.descriptionView.text = context.resources.getQuantityString(
                R.plurals.boa_files_retrieved_pattern,
                fetched,
                fetched
            )
            val allFiles = mapInfo.filesOverall
            // With 40 fetched of 80 overall, p is 0.5 and shows "50%". If fetched is positive and
            // filesOverall is 0, the double division gives infinity, which min clamps to 1.0,
            // showing "100%".
            val p = if (fetched > 0) fetched / allFiles.toDouble() else 0.0
            vh.countView.text = percentFormat.format(min(1.0, p))

            vh.nameView.setStringOrHide(mapInfo.description)
            vh.typeView.setStringOrHide(getTypeLabel(context, mapInfo.type))

            // Without a resolvable layer the label is hidden and no thumbnail is requested.
            val layer = bulkDownloadManager.getLayerFor(context, mapInfo)
            if (layer != null) {
                vh.labelView.setStringOrHide(if (layer.isTiledOverlay) context.getString(R.string.overlay) else null)

                // Bounding-box downloads get a circular map thumbnail centred on the box at its
                // lowest zoom level. A bitmap returned right away is set immediately; otherwise
                // the cache callback above refreshes this position on success.
                if (mapInfo.type == "bbox") {
                    getCachedPoint(mapInfo)?.let { p ->
                        bitmapLoader.getMapThumbnail(
                            context,
                            layer,
                            p,
                            mapInfo.fromZoom,
                            vh.thumbView.imageView,
                            position,
                            TileMapRenderer.TileShape.Circular,
                            thumbSize
                        )?.let {
                            vh.thumbView.setImageBitmap(it)
                        }
                    }
                } else if (mapInfo.type == "route") {
                    // Route downloads use a thumbnail named after the download id and looked up
                    // with the download's itemId.
                    val thumbName = "cached_routemap_${mapInfo.id}"
                    bitmapLoader.getThumbnail(
                        context,
                        thumbName,
                        mapInfo.itemId,
                        vh.thumbView.imageView,
                        position,
                        TileMapRenderer.TileShape.Circular,
                        thumbSize
                    )?.let {
                        vh.thumbView.setImageBitmap(it)
                    }
                }

            } else {
                vh.labelView.visibility = View.GONE
            }
            // Applies the adapter's selection state for this id to the row and its thumbnail.
            bindSelection(vh, mapInfo.id, position, vh.thumbView)
        }
    }


    private lateinit var rootLayout: RelativeLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var longTaskHelper: LongRunningTaskRunner
    /**
     * Replaced by loadCachedMaps on every successful load with rows; null until the first such
     * load.
     */
    private var adapter: CachedMapsAdapter? = null
    internal lateinit var bulkMan: BulkDownloadManager
    private lateinit var layerMan: DbLayerManager
    private var thumbSize: Int = 0
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionModeCallback? = null
    /**
     * Set together with the RecyclerView's enabled state by setListEnabled.
     */
    private var listEnabled = true

    /**
     * The id to select once the list got loaded (from intent or saved state)
     */
    private var selectedId = -1L

    /**
     * Edge-to-edge is enabled before super.onCreate and the insets are applied after
     * setContentView. The list itself is not loaded here; onResume loads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val edgeToEdge = EdgeToEdgeHelper.isEdgeToEdge()
        if (edgeToEdge) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        selectedId = intent.extras?.getLong("selected_blkDlId", -1L) ?: -1L

        // Saved state takes precedence over the intent extra: a saved bundle without the key
        // resets the pending selection to -1.
        savedInstanceState?.let {
            selectedId = if (it.containsKey("selected_blkDlId")) it.getLong("selected_blkDlId") else -1L
        }

        this.bulkMan = BulkDownloadManager.getInstance(this)
        this.layerMan = DbLayerManager.getOrCreate(this.applicationContext)
        setContentView(R.layout.boa_cached_maps)
        if (edgeToEdge) {
            val r = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(r)
        }

        thumbSize = resources.getDimensionPixelSize(R.dimen.miberen_boa_thumb_size)

        rootLayout = findViewById(R.id.root_layout)

        viewSwitcher = findViewById(R.id.vswitcher)
        recyclerView = findViewById(android.R.id.list)
        // Uses two grid columns when the landscape_enhanced_layout boolean resource is true,
        // otherwise one.
        val columns = if (resources.getBoolean(R.bool.landscape_enhanced_layout)) 2 else 1
        recyclerView.layoutManager = GridLayoutManager(this, columns)

        tvEmpty = findViewById(android.R.id.empty)
        tvEmpty.setText(R.string.boa_no_cached_maps_avail)
    }

    /**
     * Returning false keeps the options menu from being displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return false
    }

    /**
     * Items 1 and 2 start FakeTask with default and explicit arguments. Item 3 caches a fixed
     * bounding box for the layer stored under "map.layer.id", zooms 2 to 16. Item 4 copies the
     * bulkdownloads database file to a fixed directory. Item 5 deletes thumbnails named
     * "thumb_map_*".
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            val task = FakeTask(this)
            longTaskHelper.startTaskOrShowError(this, supportFragmentManager, task)
            return true
        } else if (item.itemId == 2) {
            val task = FakeTask(this, 1, 1, 250)
            longTaskHelper.startTaskOrShowError(this, supportFragmentManager, task)
            return true
        } else if (item.itemId == 3) {
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            val layerId = sp.getLong("map.layer.id", -1)
            val tcInfo = layerMan.getTiledMapLayer(this, ILayerManager.LayerId(layerId))
            tcInfo?.let {
                val bbox = BBox84(51.0, 7.0, 50.0, 6.0)
                val task = CacheMapBBoxLongRunningTask(this, it, bbox, 2, 16, 1f, -1L)
                // Starts only if the runner is bound to its service; otherwise a generic error
                // toast is shown and nothing runs.
                if (longTaskHelper.startTaskIfBound(task)) {
                    showTaskProgress(task)
                } else {
                    Toast.makeText(this, R.string.error_generic_text, Toast.LENGTH_SHORT).show()
                }
            }
            return true
        } else if (item.itemId == 4) {
            try {
                val file = getDatabasePath("bulkdownloads.db")
                FileUtils2.copyFile(file, File("/mnt/shared/genymotion_shared", file.name))
            } catch (e: IOException) {
                AppLog.logError(e)
            }
            return true
        } else if (item.itemId == 5) {
            val thumbsDir = PhotoHelper.getThumbsDir(this)
            thumbsDir.listFiles { file ->
                val name = file?.name
                name != null && name.startsWith("thumb_map_")
            }?.let {
                for (f in it) {
                    f.delete()
                }
                // The count shown is the number of matching files found; the results of the
                // individual delete() calls are not checked.
                Toast.makeText(this, "${it.size} thumbs deleted", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Task service callback. UI work is posted to viewSwitcher so that it runs on the main thread,
     * and callbacks for tasks not in LONG_RUNNING_TASK_IDS are dropped.
     */
    private val taskListener = object : LongRunningTaskServiceCallback.Stub() {
        // Every update calls showTaskProgress, which creates and shows a new progress dialog
        // fragment under the tag "pgr_frg".
        override fun onTaskUpdate(task: LongRunningTask) {
            if (!LONG_RUNNING_TASK_IDS.contains(task.taskId)) return

            viewSwitcher.post { showTaskProgress(task) }
        }

        // On completion the list is reloaded (loadCachedMaps switches to the main dispatcher
        // itself), the progress dialog is removed and the task's message is shown.
        override fun onResult(taskId: String, msg: String, resultSuccess: Boolean) {
            if (!LONG_RUNNING_TASK_IDS.contains(taskId)) return

            loadCachedMaps()
            viewSwitcher.post {
                dismissProgressFragment()
                Toast.makeText(this@CachedMapsListActivity, msg, Toast.LENGTH_LONG).show()
            }
        }

        override fun onProgress(
            taskId: String,
            progress: Long,
            max: Long,
            extra: CharSequence?
        ) {
            // no-op
        }
    }

    /**
     * Detaches from the manager and the task service while paused, so route and task callbacks
     * only reach a resumed activity.
     */
    override fun onPause() {
        super.onPause()
        bulkMan.setListener(null)
        longTaskHelper.unbind()
    }

    /**
     * A new runner is created on every resume; its onConnected callback restores the progress
     * dialog of a task still running. The list is reloaded each time.
     */
    override fun onResume() {
        super.onResume()
        bulkMan.setListener(this)
        longTaskHelper = LongRunningTaskRunner(this, taskListener, this)
        loadCachedMaps()
    }

    /**
     * Only one id survives recreation: the last in the iteration order of the current selection
     * set. onCreate reads it back as the pending selection.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (checkedIds.isNotEmpty()) {
            outState.putLong("selected_blkDlId", checkedIds.last())
        }
    }

    /**
     * Opens the bulk download progress screen for the download, passing its id under
     * "toRestart_blDlInfoId", but only if a tile layer can be resolved for it. Any exception is
     * logged and shown as a toast.
     */
    private fun startBulkDownloadProgress(blkInfo: BulkDownloadManager.CachedMapInfo) {
        try {
            if (DeviceUtils.isUsable(this)) {
                val tcInfo = BulkDownloadManager.getInstance(this).getLayerFor(this, blkInfo)
                if (tcInfo == null) {
                    Toast.makeText(this, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this, BulkDownloadProgressActivity::class.java)
                intent.putExtra("toRestart_blDlInfoId", blkInfo.id)
                startActivity(intent)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            showError(e)
        }
    }

    /**
     * Removes the progress dialog if one is attached; the commit is asynchronous. The list is
     * re-enabled even when no dialog was found.
     */
    private fun dismissProgressFragment() {
        val fmgr = supportFragmentManager
        val pf = fmgr.findFragmentByTag("pgr_frg")
        if (pf != null) {
            fmgr.beginTransaction().remove(pf).commit()
        }
        setListEnabled(true)
    }

    /**
     * Builds the progress dialog for a task: it cannot be cancelled by the user, and the list
     * stays disabled until dismissProgressFragment runs.
     */
    private fun showTaskProgress(task: LongRunningTask) {
        fun isCacheTask(task: LongRunningTask): Boolean =
            task.taskId == CacheMapBBoxLongRunningTask.TAG || task.taskId == "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2"

        val frg = LongRunningTaskProgressDialogFragment()
        frg.isCancelable = false
        val args = Bundle()
        args.putString("task.id", task.taskId)
        args.putString("task.title", task.getDescription(this))
        args.putString("task.msg", task.summary)
        // Only the two caching tasks get a "details" button; its click reaches
        // onProgressButtonClicked, which opens the bulk download progress screen.
        if (isCacheTask(task)) {
            args.putBoolean("action_bt_vis", true)
            args.putString("action_bt_txt", this@CachedMapsListActivity.getString(R.string.details))
        } else {
            args.putBoolean("action_bt_vis", false)
        }
        args.putBoolean("task.intermediate", false)
        frg.arguments = args
        frg.show(supportFragmentManager, "pgr_frg")
        setListEnabled(false)
    }

    /**
     * The scope is a fresh one not tied to the activity lifecycle, so after the IO load returns,
     * isUsable is checked before any view is touched.
     */
    private fun loadCachedMaps() {
        CoroutineScope(Dispatchers.Main).launch {
            // CachedMapsListLoader is the block run on the IO dispatcher; its result is cast to a
            // nullable list of downloads.
            val results = withContext(Dispatchers.IO, CachedMapsListLoader(this@CachedMapsListActivity)) as List<BulkDownloadManager.CachedMapInfo>?
            if (DeviceUtils.isUsable(this@CachedMapsListActivity)) {
                // Switches to child 1 whenever loading finishes, whether or not any rows were
                // found.
                viewSwitcher.displayedChild = 1
                // A non-empty result gets a new adapter in multi-select, single-click-select mode,
                // so the previous adapter's selection is not carried over.
                if (!results.isNullOrEmpty()) {
                    val _adapter = CachedMapsAdapter(this@CachedMapsListActivity, results, this@CachedMapsListActivity)
                    _adapter.setSelectionMode(SelectableListAdapter.SelectionMode.SingleClickSelect)
                    _adapter.setMultiSelect(true)
                    adapter = _adapter
                    recyclerView.adapter = _adapter
                    tvEmpty.visibility = View.GONE
                    // The pending id from the intent or saved state is applied once: it is added
                    // to the adapter's selection and reported through onSelectionChanged to open
                    // the action mode, then reset so later reloads do not select it again.
                    if (selectedId != -1L) {
                        _adapter.selectedIds.add(selectedId)
                        onSelectionChanged(setOf(selectedId), null)
                        selectedId = -1L
                    }
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Disables list interaction while a task progress dialog is shown.
     */
    private fun setListEnabled(enabled: Boolean) {
        listEnabled = enabled
        recyclerView.isEnabled = enabled
    }

    private fun showError(e: Exception) {
        Toast.makeText(this, ErrorFormatter.getErrorMessage(e), Toast.LENGTH_LONG).show()
    }

    /**
     * Starts the delete task for an existing download; intersectingIDs is null when no overlapping
     * downloads were found. The task's result comes back through taskListener.onResult, which
     * reloads the list.
     */
    private fun deleteCachedMap(blkId: Long, intersectingIDs: LongArray?) {
        if (DeviceUtils.isUsable(this)) {
            bulkMan.getDownload(blkId)?.let {
                longTaskHelper.startTaskOrShowError(this, supportFragmentManager, DeleteBulkdownloadTask(this, it, intersectingIDs))
            }
        }
    }

    /**
     * finish() also calls onDestroyActionMode, which clears the adapter selection; clearing the
     * fields here as well makes the next selection start a new mode.
     */
    private fun finishActionMode() {
        actionMode?.also {
            it.finish()
            actionMode = null
            actionModeCallback = null
        }
    }

    /**
     * The first non-empty selection creates the mode. Each change then refreshes the ids and shows
     * their count as the title, so three selected rows give the title "3" while actions still use
     * the first id. An empty selection ends the mode.
     */
    private fun updateActionMode(checkedIDs: Set<Long>) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                val callback = ActionModeCallback()
                actionMode = startSupportActionMode(callback)
                actionModeCallback = callback
            }
            actionModeCallback?.selectedIds = checkedIDs.toLongArray()
            actionMode?.also {
                it.title = checkedIDs.size.toString()
                it.invalidate()
            }
        } else {
            finishActionMode()
        }
    }

    /**
     * The latest selection reported by the adapter; read when an ActionModeCallback is built and
     * in onSaveInstanceState.
     */
    private var checkedIds: Set<Long> = HashSet()

    /**
     * No item is selectable by a click.
     */
    override fun isSelectable(clickedItem: Any?): Boolean {
        return false
    }

    /**
     * Called if at least one item got selected/deselected.
     */
    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: Any?) {
        // Stored first because building an ActionModeCallback inside updateActionMode reads
        // checkedIds.
        this.checkedIds = checkedIDs
        updateActionMode(checkedIDs)
    }

    /**
     * The service is (re-)connected - show the progress of a running task if needed.
     */
    override fun onConnected() {
        // After (re)binding, for example following recreation, shows the dialog again if one of
        // this screen's tasks is still running.
        val task = longTaskHelper.getCurrentTask()
        if (task != null && LONG_RUNNING_TASK_IDS.contains(task.taskId)) {
            viewSwitcher.post {
                showTaskProgress(task)
            }
        }
    }

    override fun onProgressButtonClicked() {
        this.startActivity(Intent(this, BulkDownloadProgressActivity::class.java))
    }

    override fun onItemTapped(clickedItemId: Long) {
        // no-op
    }

    /**
     * Changes to bulk downloads reload the list; other route types are ignored.
     */
    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        when (type) {
            RouteChangeListener.RouteType.BLK_DOWNLOAD -> loadCachedMaps()
            else -> {}
        }
    }

    /**
     * Rename result for action 3: only the first id is updated, with the trimmed name. This is the
     * same update as the "rename" fragment result listener.
     */
    override fun onDialogResult(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == 3) {
            if (itemIds != null && itemIds.isNotEmpty()) {
                val values = ContentValues()
                values.put("name", name.trim())
                bulkMan.updateDownloadValues(itemIds[0], values)
            }
        }
    }

    /**
     * Answer to the delete dialog (action 1), whose checkbox is preset to checked. If it is
     * checked and files exist, overlapping downloads are looked up: any overlap asks again with
     * action 2, and no overlap starts the delete task directly. If it is unchecked, or no files
     * remain, only the record is removed, without a task.
     */
    override fun onCheckboxResult(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        if (actionCode == 1) {
            passthroughBundle?.also { bundle ->
                if (bundle.containsKey("com.miberen.mapapp.blkDlId")) {
                    val blkId = bundle.getLong("com.miberen.mapapp.blkDlId", -1)
                    if (blkId != -1L) {
                        if (checkBoxState && bulkMan.hasDownloadedFiles(blkId)) {
                            try {
                                val intersectingIDs = bulkMan.findOverlappingIds(blkId)
                                if (intersectingIDs?.isNotEmpty() == true) {
                                    val fragment = ConfirmDialog()
                                    val args = Bundle()
                                    args.putString("title", getString(R.string.menu_delete))
                                    args.putString("msg", getString(R.string.boa_delete_shared_includes_other_regions_warning))
                                    args.putString("bt.pos.txt", getString(R.string.delete_anyways))
                                    // The id and overlapping ids travel in this Intent and come
                                    // back unchanged to onDialogPositive under action 2.
                                    val returnData = Intent()
                                    returnData.putExtra("com.miberen.mapapp.blkDlId", blkId)
                                    returnData.putExtra("com.miberen.mapapp.intersectingIDs", intersectingIDs)
                                    args.putParcelable("returnData", returnData)
                                    args.putInt("action", 2)
                                    fragment.arguments = args
                                    DialogHelper.showOrAddDialog(supportFragmentManager, fragment, true)
                                } else {
                                    deleteCachedMap(blkId, null)
                                }
                            } catch (e: Exception) {
                                // Failures while finding overlaps are shown in an error dialog
                                // without a negative button; nothing is deleted.
                                val errDlg = ConfirmDialog()
                                val args = Bundle()
                                args.putString("title", getString(R.string.errorTitle))
                                args.putString("msg", ErrorFormatter.getErrorMessage(e))
                                args.putBoolean("bt.neg.visible", false)
                                errDlg.arguments = args
                                DialogHelper.showOrAddDialog(supportFragmentManager, errDlg, true)
                            }
                        } else {
                            bulkMan.deleteDownload(blkId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Action 2 deletes the download together with the overlapping ids confirmed by the user.
     * Action 4 reads "_id" from returnData and, for an existing download, reopens the bulk
     * download progress screen.
     */
    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            2 -> {
                if (returnData != null && returnData.hasExtra("com.miberen.mapapp.blkDlId")) {
                    val blkId = returnData.getLongExtra("com.miberen.mapapp.blkDlId", -1)
                    if (blkId != -1L) {
                        val intersectingIds = if (returnData.hasExtra("com.miberen.mapapp.intersectingIDs")) returnData.getLongArrayExtra("com.miberen.mapapp.intersectingIDs") else null
                        deleteCachedMap(blkId, intersectingIds)
                    }
                }
            }
            4 -> {
                val blkDlId = returnData?.getLongExtra("_id", -1)
                blkDlId?.let {
                    if (it != -1L) {
                        bulkMan.getDownload(it)?.also { mapInfo ->
                            startBulkDownloadProgress(mapInfo)
                        }
                    }
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {
        // no-op
    }

    override fun onRouteRequested(type: RouteChangeListener.RouteType, ids: LongArray) {
        when (type) {
            RouteChangeListener.RouteType.BLK_DOWNLOAD -> {
                // Posted to the RecyclerView's queue; adds the requested ids to the adapter's
                // selection and redraws every row. Nothing happens if no adapter has been loaded.
                recyclerView.post { adapter?.run { selectedIds.addAll(ids.toList()); notifyDataSetChanged() } }
            }
            else -> {}
        }
    }

    override fun onNeutralAction(actionCode: Int) {
        // no-op
    }

    /**
     * Deletions are handled like any other change, so deleted bulk downloads trigger a reload.
     */
    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) = onRouteChanged(type, ids)

    override fun onDialogDismissed(actionCode: Int) {
        // no-op
    }
}
