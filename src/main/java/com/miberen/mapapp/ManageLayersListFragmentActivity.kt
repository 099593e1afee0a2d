/*
 * Hosts the layer list and shows a selected layer either in a details container beside it or in a
 * separate details activity, depending on whether the layout has that container. The options menu
 * opens a filter dialog, an actions dialog, comparison and storage screens, and starts background
 * file tasks. Those tasks run through a LongRunningTaskRunner that is rebuilt in each onResume and
 * unbound in onPause. Dialog results come back through onChoiceResult, which applies filter
 * choices to the list fragment and updates a fading summary label. They also come back through
 * onDialogPositive, which deletes the directory last measured into dirStats. Whether the
 * placeholder is hidden survives recreation through a saved-instance flag.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.lrt.DeleteDirTask
import com.miberen.mapapp.lrt.DeleteFilesTask
import com.miberen.mapapp.lrt.FindFilesTask
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.dialogs.ChoiceResultListener
import app.dialogs.ActionDialogFragment
import app.dialogs.ConfirmDialog
import app.dialogs.MultiChoiceDialogFragment
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R.anim as AnimRes
import com.miberen.mapapp.R.drawable as IconIds
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.FileUtils2
import app.util.MapImporter
import app.util.UnitFormatter
import app.util.ViewAnimator2

class ManageLayersListFragmentActivity : AppCompatActivity(), ManageLayersListFragment.ManageLayersCallbacks,
    ChoiceResultListener, ConfirmDialog.Callback {

    /**
     * Set in onCreate only when the inflated layout contains the details container. It decides
     * between filling the side pane and starting a separate details activity.
     */
    private var twoPane: Boolean = false
    private lateinit var listFragment: ManageLayersListFragment
    private var placeholderView: TextView? = null
    private lateinit var filterTV: TextView
    /**
     * Because of the ?. calls, menu tasks and directory deletion are silently skipped while this
     * is null, for example before the first onResume.
     */
    private var taskRunner: LongRunningTaskRunner? = null
    /**
     * Filled by the storage-details scan before its confirm dialog is shown. onDialogPositive
     * deletes the file it holds.
     */
    internal var dirStats: DirStats? = null
    /**
     * Shown as an info dialog once fragments resume, then cleared so it appears only once.
     */
    private var pendingPath: String? = null


    fun selectLayer(layerId: Long) {
        listFragment.loadLayers(layerId)
    }

    private fun deleteDir(dir: File) {
        // The task runs through the current runner with a progress dialog. If the runner is null,
        // no deletion starts.
        val task = DeleteDirTask(this, dir)
        taskRunner?.startTaskWithDialog(this, supportFragmentManager, task, false)
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again, which switches the filter icon
     * back to filter_off.
     */
    private fun resetFilterView() {
        ViewAnimator2.fadeOut(this, filterTV)
        invalidateOptionsMenu()
    }

    private fun showFilterDialog() {
        val df = MultiChoiceDialogFragment()

        // Action code 1 comes back to onChoiceResult. There, selected indices 0, 1 and 2 map onto
        // these three options in the same order.
        val args = Bundle()
        args.putInt("action", 1)
        args.putString("title", getString(R.string.filterLabel))
        args.putStringArray(
            "slct.arr", arrayOf(
                getString(R.string.optionOverlays),
                getString(R.string.optionHidden),
                getString(R.string.optionBuiltin)
            )
        )
        // All entries start unchecked. If the list fragment already has a filter, its flags
        // pre-check the matching entries, so the dialog reopens showing the current choice.
        val arr = booleanArrayOf(false, false, false)
        listFragment.getFilterConfig()?.let {
            arr[0] = it.overlays
            arr[1] = it.hidden
            arr[2] = it.builtin
        }
        args.putBooleanArray("slct.states.arr", arr)
        args.putString("bt.pos.txt", getString(R.string.positiveLabel))

        df.arguments = args

        DialogHelper.showDialogSafely(this@ManageLayersListFragmentActivity, df)
    }

    private fun showFilterSummary() {
        // After the label fades in, the menu is rebuilt so the filter icon shows filter_on.
        ViewAnimator2.fadeIn(this, filterTV)
        invalidateOptionsMenu()
    }

    /**
     * In two-pane mode, shows the placeholder again and removes whatever fragment fills the
     * details container. In single-pane mode it does nothing.
     */
    fun restorePlaceholder() {
        if (twoPane) {
            placeholderView?.let {
                it.visibility = View.VISIBLE
            }
            supportFragmentManager.findFragmentById(R.id.layer_details_container)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
        }
    }

    fun onActionDismiss(actionCode: Int) {
    }

    fun onActionStart(actionCode: Int) {
    }

    /**
     * Only action code 1, the filter dialog, is handled. Example: selected = [0, 2] sets overlays
     * and builtin to true and hidden to false. If hasFilter reports true, the label gets
     * describe's text and fades in; otherwise it fades out. The list fragment receives the config
     * in either case.
     */
    override fun onChoiceResult(actionCode: Int, selected: IntArray) {
        if (actionCode == 1) {
            val fc = ManageLayersListFragment.FilterConfig()
            fc.overlays = MultiChoiceDialogFragment.contains(selected, 0)
            fc.hidden = MultiChoiceDialogFragment.contains(selected, 1)
            fc.builtin = MultiChoiceDialogFragment.contains(selected, 2)
            if (fc.hasFilter()) {
                filterTV.text = fc.describe(this)
                showFilterSummary()
            } else {
                resetFilterView()
            }
            listFragment.setFilterConfig(fc)
        }
    }

    /**
     * In two-pane mode, hides the placeholder and replaces the details container with a
     * LayerCacheFragment for the id. Otherwise, starts the details activity with the id as an
     * extra and the enter/exit animations.
     */
    override fun onLayerSelected(id: Long) {
        if (twoPane) {
            placeholderView?.let {
                it.visibility = View.GONE
            }
            val frag = LayerCacheFragment()
            frag.arguments = Bundle().apply {
                putLong("layerId", id)
            }
            supportFragmentManager.beginTransaction().replace(R.id.layer_details_container, frag).commit()
        } else {
            val intent = Intent(this, ManageLayerDetailsFragmentActivity::class.java)
            intent.putExtra("layerId", id)
            startActivity(intent)
            overridePendingTransition(AnimRes.enter, AnimRes.exit)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the MBTiles file picked in the actions: its wizard
        if (requestCode == ActionDialogFragment.REQUEST_PICK_MBTILES && resultCode == RESULT_OK && data?.data?.path != null) {
            // The !! relies on the null check of data?.data?.path in the condition above.
            startActivity(Intent(this, com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity::class.java).putExtra("fPath", data.data!!.path))
            return
        }

        // Reached for every result except a successful MBTiles pick that has a path.
        MapImporter.onImportResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manage_layers_list_fragment_activity)

        // Insets and edge-to-edge drawing are applied only when the helper reports edge-to-edge
        // mode.
        EdgeToEdgeHelper.apply {
            if (isEdgeToEdge()) {
                applyInsets(findViewById<ViewGroup>(android.R.id.content))
                this@ManageLayersListFragmentActivity.enableEdgeToEdge()
            }
        }

        // The cast requires the layout to declare a ManageLayersListFragment under this id;
        // anything else throws here.
        listFragment = supportFragmentManager.findFragmentById(R.id.layers_list_fragment) as ManageLayersListFragment
        filterTV = findViewById(R.id.filter_tv)
        filterTV.setOnClickListener {
            showFilterDialog()
        }

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        if (findViewById<View>(R.id.layer_details_container) != null) {
            twoPane = true
            placeholderView = findViewById<TextView>(R.id.placeholder_tv)

            // The flag written in onSaveInstanceState keeps the placeholder hidden after
            // recreation.
            savedInstanceState?.let {
                if (it.containsKey(NTM_TV_HDN_KEY)) {
                    placeholderView?.visibility = View.GONE
                }
            }
        }

        // A layerId extra opens that layer straight away, in either mode. getLongExtra falls back
        // to 0 when the extra holds no long.
        intent?.let {
            if (it.hasExtra("layerId")) {
                onLayerSelected(it.getLongExtra("layerId", 0))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The filter item always starts with the off icon; onPrepareOptionsMenu then sets the icon
        // from the current filter.
        menu.add(Menu.NONE, MNU_ID_FILTER, 0, R.string.filterLabel).apply {
            setIcon(R.drawable.filter_off)
            isCheckable = true
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(Menu.NONE, MNU_ID_ACTIONS, 0, R.string.actionsLabel).apply {
            setIcon(R.drawable.actions)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(0, MNU_COMPARE, 0, R.string.compareLabel).apply {
            setIcon(IconIds.compare)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        // Item 30 has no named constant and is matched by the same literal in
        // onOptionsItemSelected.
        menu.add(0, 30, 0, R.string.manage_cached_data)
        // The manage-storage item is added only on API 25 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            menu.add(0, MNU_ID_MANAGE_STORAGE, 0, R.string.manageStorageLabel).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }

        return true
    }

    /**
     * Every id handled here returns true. Unknown ids fall through to the superclass, which
     * handles nothing in this class beyond its own behaviour.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            MNU_COMPARE -> {
                startActivity(Intent(this, CompareMapsActivity::class.java))
                true
            }

            MNU_ID_ACTIONS -> {
                DialogHelper.showDialogSafely(this@ManageLayersListFragmentActivity, ActionDialogFragment())
                true
            }

            MNU_ID_FILTER -> {
                showFilterDialog()
                true
            }

            MNU_ID_RESET_LAYERS -> {
                val builder = AlertDialog.Builder(this)

                builder.setMessage("Really reset the layers? You will loose all changes you have made.")
                builder.setPositiveButton(R.string.resetConfirm) { _, _ ->
                }
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.create().show()

                true
            }

            // Reads the latest layer metadata and the free space on the IO dispatcher. It then
            // builds the dialog back on the main thread.
            MNU_ID_SHOW_STORAGE_INFO -> {
                val act = this
                val manager = DbLayerManager.getInstance(this@ManageLayersListFragmentActivity)
                val dir = AppHelper.getBaseCacheDir(this@ManageLayersListFragmentActivity)
                CoroutineScope(Dispatchers.Main).launch {
                    val si = withContext(Dispatchers.IO) {
                        val smlm = manager.getLatestMeta()!!
                        val storageInfo = StorageInfo(smlm)
                        val stats = StatFs(dir.absolutePath)
                        // Both factors are widened to Long before multiplying, so the product
                        // cannot overflow Int. For example, 4096 × 1,000,000 free blocks gives
                        // 4,096,000,000 bytes.
                        storageInfo.freeSpace = stats.blockSize.toLong() * stats.freeBlocks.toLong()
                        storageInfo.file = dir
                        storageInfo
                    }
                    val builder = AlertDialog.Builder(act)
                    val view = layoutInflater.inflate(R.layout.storage_info_view, null)
                    view.findViewById<TextView>(R.id.version_tv).text = si.versionInfo.getVersion().toString()
                    view.findViewById<TextView>(R.id.time_tv).text = DateFormatter.formatDateTime(java.util.Date(si.versionInfo.getTime()))
                    val fileTV = view.findViewById<TextView>(R.id.file_tv)
                    fileTV.text = si.file!!.absolutePath
                    view.findViewById<TextView>(R.id.free_space_tv).text = UnitFormatter.formatBytesText(act, si.freeSpace)

                    builder.setView(view)
                    builder.setPositiveButton(android.R.string.ok, null)

                    val dialog = builder.create()
                    dialog.show()

                }
                true
            }

            // Scans on the IO dispatcher with TileCacheScanner and stores the result in dirStats.
            // It then shows a confirm dialog tagged ACTION_DELETE_DIR, so accepting it deletes
            // stats.file.
            MNU_ID_SHOW_STORAGE_DETAILS -> {
                val act = this
                CoroutineScope(Dispatchers.Main).launch {
                    val statsRef = AtomicReference<Exception?>()
                    val stats = withContext(Dispatchers.IO, TileCacheScanner(act, statsRef))
                    // This assignment must happen before the dialog is shown, because
                    // onDialogPositive reads dirStats to choose the directory.
                    dirStats = stats
                    val dialog = ConfirmDialog()
                    val args = Bundle()
                    args.putString("title", act.getString(R.string.dirTitle))
                    args.putString("bt.pos.txt", act.getString(StringRes.ok))

                    val file = stats.file.toString()
                    val fc = stats.fileCount
                    val size = UnitFormatter.formatBytesText(act, stats.totalSize)
                    val txt = act.getString(R.string.dirTitle)
                    args.putString(
                        "msg",
                        "The directory $file contains ${fc} files ($size)\n$txt"
                    )
                    args.putInt("action", ACTION_DELETE_DIR)
                    dialog.arguments = args
                    DialogHelper.showDialog(supportFragmentManager, dialog)
                }
                true
            }

            // Starts a background search of the base cache directory for files whose names end
            // with an underscore.
            MNU_ID_LIST_MATCHING_FILES -> {
                val dir = AppHelper.getBaseCacheDir(this@ManageLayersListFragmentActivity)
                val task = FindFilesTask(
                    this,
                    dir,
                    FindFilesTask.FileKind.FILE,
                    FindFilesTask.FileNameMatch.ENDSWITH,
                    "_"
                )

                taskRunner?.startTaskOrShowError(this, supportFragmentManager, task)
                true
            }

            // Uses the same name rule as the listing item, but deletes the matching files instead
            // of listing them.
            MNU_ID_DELETE_MATCHING_FILES -> {
                val dir = AppHelper.getBaseCacheDir(this@ManageLayersListFragmentActivity)
                val task = DeleteFilesTask(
                    this,
                    dir,
                    DeleteFilesTask.FileNameMatch.ENDSWITH,
                    "_"
                )
                taskRunner?.startTaskOrShowError(this, supportFragmentManager, task)
                true
            }

            30 -> {
                startActivity(Intent(this, com.miberen.mapapp.jpc.ManageCachedDataActivity::class.java))
                true
            }

            // Copies layers.db into a fixed shared folder, but only if that folder exists. An
            // IOException is logged, and the item still counts as handled.
            MNU_ID_COPY_LAYER_DB -> {
                try {
                    val db = applicationContext.getDatabasePath("layers.db")
                    val sharedFile = File("/mnt/shared/genymotion_shared")
                    if (sharedFile.exists()) {
                        FileUtils2.copyFileToDir(db, sharedFile)
                    }
                } catch (e: IOException) {
                    AppLog.logErrorTagged(e)
                }
                true
            }

            // If starting the storage-management intent throws, for example because no activity
            // handles it, the message is shown as a toast and logged.
            MNU_ID_MANAGE_STORAGE -> {
                try {
                    startActivity(Intent(ACTION_MANAGE_STORAGE))
                } catch (e: Exception) {
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    AppLog.logErrorTagged(e)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume, which always builds a new runner, so each resume starts with a
        // fresh one.
        taskRunner?.unbind()
    }


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val filterMI = menu.findItem(MNU_ID_FILTER)

        // fc may be null before any filter has been set. Then fc?.hasFilter() == true is false and
        // the off icon is used.
        val fc = listFragment.getFilterConfig()

        filterMI.setIcon(
            if (fc?.hasFilter() == true) {
                R.drawable.filter_on
            } else {
                R.drawable.filter_off
            }
        )

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // MapImporter sees the permission result before the superclass does.
        MapImporter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        taskRunner = LongRunningTaskRunner(this)
    }

    /**
     * Shows a pending info dialog once the fragments have been resumed.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()

        pendingPath?.let {
            DialogHelper.showInfoDialog(this, it)
            pendingPath = null
        }
    }

    /**
     * The flag is stored only when the placeholder is hidden. onCreate checks only whether the key
     * is present, not its value.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        placeholderView?.let {
            if (it.visibility == View.GONE) {
                outState.putBoolean(NTM_TV_HDN_KEY, true)
            }
        }
    }

    /**
     * Only ACTION_DELETE_DIR is handled, and only once a scan has filled dirStats. While dirStats
     * is null, accepting does nothing.
     */
    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            ACTION_DELETE_DIR -> {
                dirStats?.let {
                    deleteDir(it.file)
                }
            }
        }
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {
    }

    /**
     * Mutable counters filled by FileCounter. For example, files of 100 and 250 bytes give
     * fileCount 2 and totalSize 350.
     */
    internal class DirStats(val file: File) {
        var fileCount = 0
        var totalSize = 0L
    }

    /**
     * Collects the metadata record, the free bytes and the base cache directory on the IO thread
     * for the storage info dialog.
     */
    private class StorageInfo(val versionInfo: DbLayerManager.LayersMetaRecord) {
        var freeSpace: Long = 0L
        var file: File? = null
    }

    /**
     * The menu ids must stay distinct from each other and from the literal 30. ACTION_DELETE_DIR
     * tags the confirm dialog so onDialogPositive recognises it. NTM_TV_HDN_KEY is the saved-state
     * key for the hidden placeholder.
     */
    companion object {
        private const val MNU_ID_FILTER = 10
        private const val MNU_ID_RESET_LAYERS = 11
        private const val MNU_ID_SHOW_STORAGE_INFO = 12
        private const val MNU_ID_SHOW_STORAGE_DETAILS = 14
        private const val MNU_ID_LIST_MATCHING_FILES = 15
        private const val MNU_ID_DELETE_MATCHING_FILES = 16
        private const val MNU_ID_MANAGE_STORAGE = 17
        private const val MNU_ID_COPY_LAYER_DB = 18
        private const val MNU_COMPARE = 20
        private const val MNU_ID_ACTIONS = 2300
        private const val ACTION_DELETE_DIR = 134
        private const val NTM_TV_HDN_KEY = "ntmtv.hdn"
        /**
         * This is the intent action string of the system storage-management screen. It is used
         * only by the menu item that is added on API 25 and later.
         */
        private const val ACTION_MANAGE_STORAGE = "android.os.storage.action.MANAGE_STORAGE"
    }
}
