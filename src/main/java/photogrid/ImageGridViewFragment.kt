/*
 * Shows the files of one directory in a multi-choice grid, builds their thumbnails off the main
 * thread, and opens a tapped file in a viewer activity. onCreateView starts with the photos
 * directory and calls refreshGrid, which wraps the directory listing in a fresh ImageFileAdapter.
 * The options menu can switch currentDir to the photos or thumbnails directory, or empty it. A tap
 * outside selection mode opens the file. A long press checks the item and starts an action mode;
 * its callback sets and clears the shared selectionMode flag. Each row asks its BitmapCache first;
 * on a miss it starts an ImageFileLoader, and the ImageView tag tells that loader whether the row
 * still shows its file.
 */
package photogrid

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ViewPhotoActivity
import app.util.BitmapCache
import app.util.FileUtils2
import app.util.PhotoHelper
import app.util.PhotoHelper.ImageInfo
import app.util.UnitFormatter
import java.io.File
import java.lang.ref.WeakReference

/**
 * Fragment representing the photo grid.
 */
class ImageGridViewFragment : Fragment() {
    private lateinit var gridView: GridView
    private lateinit var tvPath: TextView
    private var adapter: ImageFileAdapter? = null
    /**
     * Directory whose listing fills the grid; it is null until onCreateView sets it.
     */
    private var currentDir: File? = null
    /**
     * True from onCreateActionMode until onDestroyActionMode; the click listener reads it to
     * choose between opening a file and toggling its selection.
     */
    private var selectionMode = false
    /**
     * Kept so a tap can finish the mode and a long press can invalidate it.
     */
    private var actionMode: ActionMode? = null

    private fun openInViewer(photoFile: File) {
        val activity = requireActivity()
        // The viewer receives the file as the string form of this share URI under the "photo_uri"
        // extra.
        val photoUri = PhotoHelper.getShareUri(activity, photoFile)
        val intent = Intent(activity, ViewPhotoActivity::class.java)
        intent.putExtra("photo_uri", photoUri.toString())
        startActivity(intent)
    }

    private inner class ActionCallback : ActionMode.Callback {

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            if (item.itemId == ACTION_BEAMEAVER) {
                val files = getSelectedFiles()
                // The action works only on a single file; it returns true even when nothing opens,
                // so the item counts as handled.
                if (files.size == 1) {
                    files.firstOrNull()?.let { openInViewer(it) }
                }
                return true
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
            menu.add(0, ACTION_BEAMEAVER, 0, R.string.app_name)
            selectionMode = true
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Clear all selections
            for (i in 0 until gridView.count) {
                gridView.setItemChecked(i, false)
            }
            selectionMode = false
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
            val menuItem = menu.findItem(ACTION_BEAMEAVER)
            // Re-evaluated each time the long-press handler invalidates the mode: two checked
            // items disable the action, and exactly one enables it.
            menuItem.isEnabled = gridView.checkedItemCount == 1
            return true
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onOptionsItemSelected is not called for this fragment.
        setHasOptionsMenu(true)
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds no items of its own.
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * checkedItemPositions can keep false entries for positions that were unchecked, so valueAt is
     * tested before keyAt is used. For example, entries {0:true, 3:false, 5:true} yield the files
     * at positions 0 and 5.
     */
    private fun getSelectedFiles() : ArrayList<File> {
        val files = ArrayList<File>()
        val checkedPositions = gridView.checkedItemPositions
        (0 until checkedPositions.size()).forEach {
            if (checkedPositions.valueAt(it)) {
                val position = checkedPositions.keyAt(it)
                val fileAtPos = gridView.getItemAtPosition(position) as File
                files.add(fileAtPos)
            }
        }
        return files
    }

    private fun refreshGrid(ctx: Context, createThumbNails: Boolean = true) {
        // listFiles returns null when the directory is missing or cannot be read; in that case the
        // previous adapter and path label stay in place.
        val files = currentDir?.listFiles()
        if (files != null) {
            // A new adapter also means an empty BitmapCache and dimension cache on every refresh.
            adapter = ImageFileAdapter(ctx, files, createThumbNails)
            gridView.adapter = adapter
            tvPath.text = currentDir?.absolutePath ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_photo_grid, container, false)

        val ctx = context
        currentDir = PhotoHelper.getPhotosDir(ctx!!)

        // Set up the grid view
        gridView = rootView.findViewById(android.R.id.list)
        gridView.emptyView = rootView.findViewById(R.id.empty)
        // In multiple-choice mode a plain tap also checks the item, which is why the click
        // listener unchecks it outside selection mode.
        gridView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        tvPath = rootView.findViewById(R.id.path)

        refreshGrid(ctx)

        // Set OnItemClickListener so we can be notified on item clicks
        gridView.setOnItemClickListener { _, _, position, _ ->
            if (!selectionMode) {
                // Undoes the check that the tap itself just made.
                gridView.setItemChecked(position, false)
                adapter?.getItem(position)?.let {
                    openInViewer(it)
                }
                return@setOnItemClickListener
            }
            // In selection mode the tap has only toggled the check. Unchecking the last item
            // finishes the mode, and onDestroyActionMode then resets selectionMode.
            if (gridView.checkedItemCount == 0) {
                actionMode?.finish()
            }
        }

        // Set OnItemLongClickListener so we can be notified on item long clicks
        gridView.setOnItemLongClickListener { _, _, position, _ ->
            gridView.setItemChecked(position, true)
            if (selectionMode) {
                // The mode is already running, so invalidating it makes onPrepareActionMode
                // recompute whether its action is enabled.
                actionMode?.invalidate()
            } else {
                val callback = ActionCallback()
                actionMode = activity?.startActionMode(callback)
            }
            // Returning true consumes the long press, so no click event follows it.
            true
        }

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // clear the current directory
            1 -> {
                val cd = currentDir
                if (cd != null) {
                    // Deletes the directory with its contents, recreates it empty if it is gone,
                    // then reloads the now-empty grid.
                    FileUtils2.deleteRecursively(cd)
                    if (!cd.exists()) {
                        cd.mkdir()
                    }
                    refreshGrid(requireContext())
                }
            }
            // show the photos directory
            2 -> {
                val ctx = context
                currentDir = PhotoHelper.getPhotosDir(ctx!!)
                refreshGrid(ctx)
            }
            // show the thumbnails directory
            3 -> {
                val ctx = context
                currentDir = PhotoHelper.getThumbsDir(ctx!!)
                // Passing false makes the loader decode these files directly, instead of building
                // GRIDTHUMB_ thumbnails of thumbnails.
                refreshGrid(ctx, false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * [ArrayAdapter] that loads image files asynchronously.
     */
    private class ImageFileAdapter(ctx: Context, objects: Array<File>, val showDimensions: Boolean) :
        ArrayAdapter<File>(ctx, -1, objects) {

        private val context = ctx
        private val inflater = LayoutInflater.from(ctx)
        private val bitmapCache = BitmapCache(ctx)
        /**
         * Keyed by absolute path. Only non-null results are stored, so a file whose info cannot be
         * read is read again on every lookup.
         */
        private val dimensionCache = HashMap<String, ImageInfo>()
        /**
         * formatDpSize divides pixel sizes by this using integer division.
         */
        private val density = ctx.resources.getDimensionPixelSize(R.dimen.pixel_dens)

        override fun getItemId(position: Int): Long {
            // Ids are positions. They stay stable because the grid gets a new adapter whenever the
            // listing changes.
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val holder: ViewHolder
            val rv: View

            if (convertView == null) {
                rv = inflater.inflate(R.layout.item_imgf, parent, false)
                holder = ViewHolder()
                holder.imageView = rv.findViewById(R.id.iv_photo)
                holder.tvImgDimension = rv.findViewById(R.id.tv_img_dimension)
                holder.tvFileSize = rv.findViewById(R.id.tv_file_size)
                holder.tvLabel = rv.findViewById(R.id.tv_label)
                rv.tag = holder
            } else {
                rv = convertView
                // Reuses the holder stored on a recycled row, which avoids repeated findViewById
                // calls.
                holder = convertView.tag as ViewHolder
            }

            val fileAtPos = getItem(position)

            if (fileAtPos != null) {
                holder.tvLabel.text = fileAtPos.name

                val fileName = fileAtPos.name

                // try to get bitmap from cache first
                val bmp = bitmapCache.get(fileName)
                if (bmp == null) {
                    // Marks the file this row is waiting for; the loader updates the row only if
                    // the tag still equals its own file name.
                    holder.imageView.tag = fileName

                    // not in cache, load Image async
                    ImageFileLoader(
                        context,
                        holder.imageView,
                        holder.tvImgDimension,
                        holder.tvFileSize,
                        bitmapCache,
                    ).execute(fileAtPos)
                } else {
                    // Clearing the tag makes any loader still running for this row's previous file
                    // discard its result.
                    holder.imageView.tag = null
                    holder.imageView.setImageBitmap(bmp)
                    val ii = getImageInfo(fileAtPos)
                    if (ii != null) {
                        holder.tvImgDimension.text = formatDpSize(ii)
                        holder.tvFileSize.text = UnitFormatter.formatBytesText(context, ii.length)
                    }
                }
            }
            return rv
        }

        /**
         * For example, a width of 1080 px with density 3 gives "360dp", and a fraction such as
         * 1081/3 truncates to 360.
         */
        private fun formatDpSize(ii: ImageInfo) = "${ii.width / density}dp x ${ii.height / density}dp"

        private fun getImageInfo(imgFile: File): ImageInfo? {
            val key = imgFile.absolutePath
            return if (dimensionCache.containsKey(key)) {
                dimensionCache[key]
            } else {
                val ii = PhotoHelper.readImageInfo(imgFile)
                ii?.let { dimensionCache[key] = ii }
                ii
            }
        }

        /**
         * An inner class so it can read showDimensions and call getImageInfo. It holds the row
         * views only weakly, so a pending task does not keep them alive.
         */
        private inner class ImageFileLoader(
            ctx: Context,
            imageView: ImageView,
            tvImgDimension: TextView,
            tvFileSize: TextView,
            bmpCache: BitmapCache
        ) : AsyncTask<File, Void, Bitmap?>() {

            private val context: Context
            private val cache: BitmapCache
            private val imageViewRef: WeakReference<ImageView>
            private val dimensionViewRef: WeakReference<TextView>
            private val fileSizeViewRef: WeakReference<TextView>
            private lateinit var photoFile: File
            private var fileName: String? = null
            private val thumbSize: Int

            init {
                this.context = ctx
                this.imageViewRef = WeakReference(imageView)
                this.dimensionViewRef = WeakReference(tvImgDimension)
                this.fileSizeViewRef = WeakReference(tvFileSize)
                this.cache = bmpCache
                this.thumbSize = ctx.resources.getDimensionPixelSize(R.dimen.photogrid_thumbnail_size)
            }

            override fun doInBackground(vararg params: File?): Bitmap? {
                photoFile = params[0]!!
                fileName = photoFile.name
                // When showDimensions is set, an existing GRIDTHUMB_ file is decoded; otherwise
                // scaleAndSave writes a thumbSize-square thumbnail. When it is not set, the whole
                // file is decoded.
                return if (showDimensions) {
                    val tf = PhotoHelper.thumbFileFor(context, "GRIDTHUMB_", photoFile.name)
                    if (tf.exists()) {
                        BitmapFactory.decodeFile(tf.absolutePath)
                    } else {
                        PhotoHelper.scaleAndSave(photoFile, tf, thumbSize, thumbSize, true)
                    }
                } else {
                    BitmapFactory.decodeFile(photoFile.absolutePath)
                }
            }

            override fun onPreExecute() {
                val iv = imageViewRef.get()
                // Runs on the main thread before doInBackground, so the row shows the placeholder
                // while loading.
                iv?.setImageResource(placeholderRes)
            }

            override fun onPostExecute(bitmap: Bitmap?) {
                var bmp : Bitmap? = bitmap
                // If task was cancelled, don't use bitmap
                if (isCancelled) {
                    bmp = null
                }

                val ctx = context
                if (ctx != null) {
                    val iv = imageViewRef.get()
                    val dv = dimensionViewRef.get()
                    val fsv = fileSizeViewRef.get()
                    // If the row has been reused for another file, or its tag was cleared, the tag
                    // no longer matches and this result leaves the views untouched.
                    if (iv != null && fileName == iv.tag) {
                        if (bmp != null) {
                            iv.setImageBitmap(bmp)
                            val ii = getImageInfo(photoFile)
                            if (ii != null) {
                                if (dv != null) {
                                    dv.text = formatDpSize(ii)
                                }
                                if (fsv != null) {
                                    fsv.text = UnitFormatter.formatBytesText(ctx, ii.length)
                                }
                            }
                            iv.tag = null
                            // put into cache for faster reuse
                            cache.put(fileName!!, bmp)
                        } else {
                            // The decode failed, so the placeholder stays and only the file's own
                            // size is shown.
                            iv.setImageDrawable(ContextCompat.getDrawable(ctx, placeholderRes))
                            if (fsv != null) {
                                fsv.text = UnitFormatter.formatFileSize(ctx, photoFile)
                            }
                        }
                    }
                }
            }
        }

        private class ViewHolder {
            lateinit var imageView: ImageView
            lateinit var tvImgDimension: TextView
            lateinit var tvFileSize: TextView
            lateinit var tvLabel: TextView
        }
    }

    companion object {
        /**
         * Menu item id of the single action-mode action.
         */
        private const val ACTION_BEAMEAVER = 10

        /** Resource to use as placeholder. */
        private val placeholderRes = R.drawable.photo_placeholder
    }
}
