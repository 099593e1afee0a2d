/*
 * Lets the user pick a folder of cached map tiles, checks it in the background and turns it into a
 * local map layer. scanCacheFolder runs ScanCacheTask. The task finds numeric zoom folders and
 * searches them in ascending order for the first image tile. From that tile's path it takes the
 * zoom range, file extension and map center. onPostExecute stores the result in cacheInfo, fills
 * the form and enables the test button. showTestMap and saveLayer both build a LocalTiledMapLayer
 * from cacheInfo: the first shows it in the embedded preview, and the second stores it through
 * DbLayerManager and closes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.task.ProgressTask
import app.util.Callback
import app.util.FileUtils2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * Fragment to add a local tile cache folder as new layer.
 */
class AddLocalCacheLayerFragment : Fragment() {

    private lateinit var etPath: EditText
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText

    private lateinit var btBrowse: Button
    private lateinit var btTest: Button

    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    /**
     * Result of the last scan. It is set in onPostExecute even when it is invalid or null, and
     * showTestMap and saveLayer read it.
     */
    private var cacheInfo: CacheFolderInfo? = null

    /**
     * Set by CacheFileVisitor to the first image tile file found, which is a file and not a
     * folder; its path supplies the zoom, x and y for the map center.
     */
    private var selectedFolder: File? = null

    /**
     * Scan result for one cache folder. valid ends true only when numeric zoom folders exist and
     * at least one of them holds an image tile.
     */
    class CacheFolderInfo(val cacheFolder: File) {
        var valid: Boolean = false
        var minZoom: Int = 0
        var maxZoom: Int = 0
        /**
         * Holds the leading dot, for example ".png".
         */
        var extension: String? = null
        /**
         * Set to "_" when a tile extension ends in an underscore, such as "png_".
         */
        var nameSuffix: String? = null
        var centerLatitude: Double = 0.0
        var centerLongitude: Double = 0.0
        var zoom: Int = 0
    }

    private val tileHelper = TileCoordinateConverter()

    /**
     * Relies on cacheInfo being set, since btTest stays disabled until a scan succeeds. The host
     * activity must be an AddLocalCacheLayerFragmentActivity, or the cast at the end throws.
     */
    private fun showTestMap() {
        val ctx = requireContext()
        val layer = LocalTiledMapLayer().apply {
            // Uses 256-pixel tiles. The name is read from the name field at this moment, so edits
            // made after the scan are used.
            val cfg = TiledMapLayer.LayerConfig("", etName.text.toString().trim(), cacheInfo!!.cacheFolder.absolutePath,
                cacheInfo!!.extension, cacheInfo!!.minZoom, cacheInfo!!.maxZoom, 256, true, false)
            initialize(ctx, cfg, null)
        }

        mapPreviewFragment.applyInitConfig(ctx, TileMapPreviewFragment.MapInitConfig(layer, cacheInfo!!.centerLatitude,
            cacheInfo!!.centerLongitude, cacheInfo!!.zoom, true, true, true))
        mapViewRoot.visibility = View.VISIBLE

        (activity as AddLocalCacheLayerFragmentActivity).enableMenuAction()
    }

    private fun onBrowseClick(@Suppress("UNUSED_PARAMETER") v: View) {
        val intent = Intent(activity, FileBrowseActivity::class.java).apply {
            putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(ResourceIds2.browseFolderHint))
            action = "de.miberen.tilemapview.util.PICK_FOLDER"
        }
        // Started on the host activity with request code 1, so the result is delivered to the
        // activity and not to this fragment.
        activity?.startActivityForResult(intent, 1)
    }

    private fun onTestClick(@Suppress("UNUSED_PARAMETER") v: View) {
        showTestMap()
    }

    fun scanCacheFolder(folder: Uri) {
        // Only the Uri's path is used, so a file-path Uri is expected.
        ScanCacheTask(requireActivity()).execute(File(folder.path))
    }

    inner class ScanCacheTask(ctx: FragmentActivity) : ProgressTask<File, Int, CacheFolderInfo>(ctx, false, true) {

        override fun doInBackground(vararg params: File): CacheFolderInfo {
            return scanFolder(*params)
        }

        protected fun scanFolder(vararg params: File): CacheFolderInfo {
            val folder = params[0]

            val folderInfo = CacheFolderInfo(folder)

            // Matches names of one or two digits, so folders "0" to "99" qualify before the clamp
            // below.
            val zoomFolderNamePattern = Pattern.compile("[0-9]{1,2}")
            val zoomFolderNames = folder.list { _, name ->
                zoomFolderNamePattern.matcher(name).matches()
            }

            // folder.list returns null when the folder is not a readable directory. An empty array
            // passes the null check but still ends invalid, because no tile is found.
            folderInfo.valid = zoomFolderNames != null && zoomFolderNames.isNotEmpty()
            if (zoomFolderNames == null) return folderInfo
            var minZoomLvl = Integer.MAX_VALUE
            var maxZoomLvl = Integer.MIN_VALUE
            zoomFolderNames.forEach {
                val zoomLvl = Integer.parseInt(it)
                minZoomLvl = min(zoomLvl, minZoomLvl)
                maxZoomLvl = max(zoomLvl, maxZoomLvl)
            }
            // Clamped to 0..21. For folders "3", "12" and "25" the range becomes 3 to 21.
            folderInfo.minZoom = max(0, minZoomLvl)
            folderInfo.maxZoom = min(21, maxZoomLvl)

            val visitor = CacheFileVisitor(folderInfo)
            // Numeric order puts "9" before "10", so folders are searched from the lowest zoom
            // upward.
            zoomFolderNames.sortWith(NumericNameComparator())
            // only set if an image tile was found in one of the zoom folders
            var maxZoomFolder: File? = null
            // The visitor is shared across folders. Once it has found a tile it reports cancelled,
            // and the loop stops at the first folder that held one.
            for (zoomFolderStr in zoomFolderNames) {
                val zoomFolder = File(folder, zoomFolderStr)
                FileUtils2.walkFiles(zoomFolder, visitor)
                if (visitor.isCancelled()) {
                    maxZoomFolder = zoomFolder
                    break
                }
            }

            if (maxZoomFolder == null) {
                folderInfo.valid = false
                return folderInfo
            }

            // For a tile path ending in 12/2200/1343.png this gives zoom 12, x 2200 and y 1343
            // (the text before ".png"), which tileHelper converts with 256-pixel tiles. Paths with
            // two or fewer segments leave center and zoom at 0.
            selectedFolder?.let { folder ->
                val folderSplit = folder.absolutePath.split(File.separator.toRegex())
                val folderSplitWOEmpty = folderSplit.dropLastWhile { it.isEmpty() }.toTypedArray()
                if (folderSplitWOEmpty.size > 2) {
                    val fileName = folderSplitWOEmpty[folderSplitWOEmpty.size - 1]
                    val x = folderSplitWOEmpty[folderSplitWOEmpty.size - 2].toLong()
                    val yStr = fileName.substring(0, fileName.indexOf(folderInfo.extension!!))
                    val y = java.lang.Long.parseLong(yStr)
                    folderInfo.zoom = folderSplitWOEmpty[folderSplitWOEmpty.size - 3].toInt()
                    folderInfo.centerLongitude = tileHelper.tileXToLongitude(x, folderInfo.zoom, 256)
                    folderInfo.centerLatitude = tileHelper.tileYToLatitude(y, folderInfo.zoom, 256)
                }
            }

            return folderInfo
        }

        override fun onPostExecute(result: CacheFolderInfo?) {
            super.onPostExecute(result)

            cacheInfo = result
            // The fields and the test button change only for a valid result, but an invalid one
            // still replaces cacheInfo.
            if (result != null && result.valid) {
                etPath.setText(result.cacheFolder.absolutePath)
                etName.setText(result.cacheFolder.name)
                etMinZoom.setText(result.minZoom.toString())
                etMaxZoom.setText(result.maxZoom.toString())
                btTest.isEnabled = true
            }
        }

        private inner class CacheFileVisitor(private val info: CacheFolderInfo) : Callback.BaseCallback() {

            /**
             * Stays true once set, which keeps isCancelled true for the rest of the scan.
             */
            private var found = false

            override fun onResult(item: Any?) {
                checkFile(item as File)
            }

            override fun isCancelled() = found

            /**
             * An extension ending in "_" sets nameSuffix and is checked without the underscore.
             * Only png, jpg, jpeg and gif count as tiles.
             */
            private fun checkFile(f: File) {
                val ext = FileUtils2.getFileExtension(f)
                if (ext != null && ext.isNotEmpty()) {
                    var checkExt = ext.trim()
                    if (checkExt.endsWith("_")) {
                        info.nameSuffix = "_"
                        checkExt = checkExt.substring(0, checkExt.length - 1)
                    }

                    if (IMAGE_EXTENSIONS.contains(checkExt)) {
                        info.extension = ".$checkExt"
                        this@AddLocalCacheLayerFragment.selectedFolder = f
                        found = true
                    }
                }
            }
        }
    }

    private class NumericNameComparator : Comparator<String> {
        override fun compare(lhs: String, rhs: String): Int {
            return try {
                // The subtraction cannot overflow because scanned names have at most two digits.
                // Non-numeric names fall back to string order.
                lhs.toInt() - rhs.toInt()
            } catch (e: NumberFormatException) {
                lhs.compareTo(rhs)
            }

        }
    }

    /**
     * Does nothing when there is no scan result. The activity finishes only if insertLocalLayer
     * returns non-null.
     */
    fun saveLayer() {
        cacheInfo?.also { info ->
            val ctx = requireContext()
            val layer = LocalTiledMapLayer().apply {
                val cfg = TiledMapLayer.LayerConfig("", etName.text.toString().trim(), info.cacheFolder.absolutePath,
                    info.extension, info.minZoom, info.maxZoom, 256, true, false)
                initialize(ctx, cfg, null)
            }

            val mgr = DbLayerManager.getInstance(ctx)
            if (mgr.insertLocalLayer(ctx, layer, info.cacheFolder) != null) {
                Toast.makeText(activity, ResourceIds2.layerAdded, Toast.LENGTH_SHORT).show()
                activity?.finish()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(ResourceIdTable.fragAddLocalCacheLayer, container, false)

        etPath = root.findViewById(ResourceIds.etPath)
        etName = root.findViewById(ResourceIds.etName)
        etMinZoom = root.findViewById(ResourceIds.etMinZoom)
        etMaxZoom = root.findViewById(ResourceIds.etMaxZoom)

        btBrowse = root.findViewById(ResourceIds.btBrowse)
        btBrowse.setOnClickListener { v -> onBrowseClick(v) }
        btTest = root.findViewById(ResourceIds.btTest)
        btTest.setOnClickListener { v -> onTestClick(v) }
        // Stays disabled until a scan yields a valid folder.
        btTest.isEnabled = false

        mapViewRoot = root.findViewById(ResourceIds.mapViewRoot)
        // The preview is a child fragment declared in the inflated layout, so it is looked up in
        // childFragmentManager.
        mapPreviewFragment = childFragmentManager.findFragmentById(ResourceIds.map_preview_fragment) as TileMapPreviewFragment

        return root
    }

    companion object {
        private val IMAGE_EXTENSIONS = arrayOf("png", "jpg", "jpeg", "gif")
    }
}
