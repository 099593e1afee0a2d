/*
 * Lets the user choose a storage directory and reports it to the host activity through
 * FolderSelectListener. onCreateView reads the option flags and looks up volumes off the main
 * thread with StorageVolumeFinder, passing the current cache path. The result then either shows a
 * toast, selects the first volume at once, or fills a CacheRootAdapter list. A tap goes through
 * onItemClick, which may refuse the entry marked current and checks storage permission for
 * primary-storage entries. An entry held back for missing permission stays in pendingItem until
 * the host calls selectPendingItem.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.util.AppLog
import app.util.UnitFormatter
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StorageVolumeFinder
import com.miberen.mapapp.StorageVolumeFinder.StorageVolume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Dialog to select (external) directories to be used by the app.
 * Checks the app file permission when a path on primary storage is selected.
 */
class CacheRootSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * The absolute path of the app's base cache directory, passed to findVolumes.
     */
    private var cachePath: String? = null
    /**
     * The last primary-storage entry tapped without permission; later taps overwrite it and
     * nothing clears it.
     */
    private var pendingItem: StorageVolume? = null
    private var adapter: CacheRootAdapter? = null

    private var showNoAutomatic = false
    private var allowSelectCurrent = true

    /**
     * The listener interface for communication between this and the hosting activity.
     */
    interface FolderSelectListener {
        fun folderSelected(dir: File)
    }

    /**
     * If the activity does not implement FolderSelectListener, nothing is reported and the dialog
     * stays open.
     */
    private fun selectFolder(dirInfo: StorageVolume) {
        (activity as? FolderSelectListener)?.apply {
            folderSelected(dirInfo.file)
            dialog?.dismiss()
        }
    }

    /**
     * Selects the item that was held back while the storage permission was missing.
     */
    fun selectPendingItem() {
        pendingItem?.let {
            selectFolder(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The dialog is cancelable only when "cancel" is present and true, and not cancelable by
        // default.
        isCancelable = arguments?.let {
            it.containsKey("cancel") && it.getBoolean("cancel", false)
        } ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.setTitle(ResourceIds2.titleCacheRoot)
        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // When the keys are absent, the defaults stay in force: showNoAutomatic false and
        // allowSelectCurrent true.
        arguments?.let {
            if (it.containsKey("show_no_automatic")) {
                showNoAutomatic = it.getBoolean("show_no_automatic", false)
            }
            if (it.containsKey("allow_select_current")) {
                allowSelectCurrent = it.getBoolean("allow_select_current", true)
            }
        }

        val ctx = context
        val v = inflater.inflate(R.layout.dialog_select_cache_root, container, false)

        try {
            cachePath = AppHelper.getBaseCacheDir(ctx!!).absolutePath
            val pbProgress = v.findViewById<ProgressBar>(R.id.pb_progress)
            val lvList = v.findViewById<ListView>(android.R.id.list)

            // findVolumes runs on the IO dispatcher, and its result is handled back on the main
            // thread, where views may be touched.
            CoroutineScope(Dispatchers.Main).launch {
                val dirs = withContext(Dispatchers.IO) {
                    StorageVolumeFinder.findVolumes(ctx, cachePath)
                }

                when {
                    dirs.isEmpty() -> {
                        Toast.makeText(ctx, StringRes.noDirsFound, Toast.LENGTH_SHORT).show()
                    }

                    //no choice wanted -> automatically select the first location
                    !showNoAutomatic && dirs.isNotEmpty() -> {
                        selectFolder(dirs.first())
                    }

                    else -> {
                        adapter =
                            CacheRootAdapter(ctx, inflater, dirs).also { adapter ->
                                lvList.adapter = adapter
                                // The progress bar is hidden only in the list branch.
                                pbProgress.visibility = View.GONE
                            }
                    }
                }

                // The click listener is set in every branch, but adapter stays null in the first
                // two, so taps then do nothing.
                lvList.choiceMode = ListView.CHOICE_MODE_SINGLE
                lvList.onItemClickListener = this@CacheRootSelectionDialogFragment
            }
        } catch (e: Exception) {
            // Setup failures, such as a null context hitting the !!, are only logged, and the
            // inflated view is still returned.
            AppLog.e(e)
        }

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        adapter?.getItem(position)?.let { item ->
            if (!allowSelectCurrent && item.selected) {
                Toast.makeText(
                    context,
                    "This location is currently set",
                    Toast.LENGTH_SHORT
                ).show()

                return
            }

            // Only primary-storage entries need the permission check; the result of
            // checkStoragePermission decides whether to select now or defer.
            if (item.primary) {
                if (AppHelper.checkStoragePermission(
                        requireActivity(),
                        childFragmentManager,
                        17
                    )
                ) {
                    selectFolder(item)

                } else {
                    // selectPendingItem selects this entry later.
                    pendingItem = item
                }
            } else {
                selectFolder(item)
            }
        }
    }

    companion object

    private class CacheRootAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        extDirs: ArrayList<StorageVolume>
    ) : ArrayAdapter<StorageVolume>(ctx, R.layout.list_item_select_cache_root, extDirs) {

        /**
         * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
         * row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder

            if (convertView == null) {
                v = inflater.inflate(R.layout.list_item_select_cache_root, parent, false)
                holder = ViewHolder(v)
                v.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                v = convertView
            }

            // The summary shows the volume's available bytes, and the "current" badge is visible
            // only for the entry flagged selected.
            getItem(position)!!.let {
                holder.titleView.text = it.label
                holder.summaryView.text = UnitFormatter.formatBytesText(context, it.availableBytes)
                holder.pathView.text = it.file.absolutePath
                if (it.selected) {
                    holder.currentBadgeView.setText(ResourceIds2.currentBadgeText)
                    holder.currentBadgeView.visibility = View.VISIBLE
                } else {
                    holder.currentBadgeView.visibility = View.GONE
                }
            }

            return v
        }

        private class ViewHolder(v: View) {
            val titleView: TextView = v.findViewById(R.id.tv_title)
            val summaryView: TextView = v.findViewById(R.id.tv_summary)
            val pathView: TextView = v.findViewById(R.id.tv_path)
            val currentBadgeView: TextView = v.findViewById(R.id.tv_current_badge)
        }
    }
}
