/*
 * Shows a round preview rendered from a tiled map layer at a given point and zoom, lets the user
 * save it as a PNG thumbnail, and exports all saved layer icons as a zip for sharing. onCreate
 * checks the arguments, onCreateView renders the bitmap kept in iconBitmap, and saveIcon writes
 * that same bitmap to a file named after the layer id. Export runs as an AsyncTask: the background
 * step writes the zip into the shared directory, then onPostExecute on the main thread either
 * shares it or shows an error toast.
 */
package app.dialogs

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.R as AppRes
import app.tiles.TileMapRenderer
import app.util.PhotoHelper
import app.util.SharedFileHelper
import app.util.logError
import util.writeZipEntry
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LayerIconDialogFragment : DialogFragment() {

    private var hasValidArgs: Boolean = false
    private var center: AGeoPoint? = null
    private var zoom: Int = 0
    private var tileCacheId: Long = -1

    private var iconBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            center = getParcelable("cp")
            zoom = getInt("zoom")
            tileCacheId = getLong("tc_id")

            // Missing "zoom" or "tc_id" read as 0 from the bundle, so these checks only reject an
            // absent center or explicit -1 values.
            hasValidArgs = center != null && zoom != -1 && tileCacheId != -1L
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dlg_layer_icon, container, false)
        val imageView: ImageView = view.findViewById(R.id.img_view)
        val ctx = requireContext()

        if (hasValidArgs) {
            val layer = DbLayerManager.getInstance(ctx).getTiledMapLayer(ctx, ILayerManager.LayerId(tileCacheId))
            // The same value is passed as both width and height, and the renderer is set to
            // circular shape.
            val iconDia = 168
            val iconRenderer = TileMapRenderer(ctx, iconDia, iconDia)
            iconRenderer.shape = TileMapRenderer.TileShape.Circular
            // Keeping the bitmap lets saveIcon write exactly what is displayed; with invalid
            // arguments it stays null and saving does nothing.
            iconBitmap = iconRenderer.renderAt(layer!!, center!!, zoom)
            imageView.setImageBitmap(iconBitmap)
        }

        val btnSave: Button = view.findViewById(R.id.btn_1)
        btnSave.setOnClickListener { v -> saveIcon(ctx, v) }
        val btnExport: Button = view.findViewById(R.id.btn_2)
        btnExport.setOnClickListener { v -> exportIcons(ctx, v) }

        return view
    }

    private fun saveIcon(ctx: Context, view: View) {
        if (null != iconBitmap) {
            // The "layer_icon_" prefix is what writeIconFiles filters on, so every saved icon is
            // included in later exports.
            val destFile = PhotoHelper.thumbFileFor(ctx, "layer_icon_", "$tileCacheId")
            FileOutputStream(destFile).use { fos ->
                iconBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            // The toast and dismissal happen only after the write; an exception from the stream
            // propagates instead.
            Toast.makeText(ctx, destFile.absolutePath, Toast.LENGTH_LONG).show()
            dialog?.dismiss()
        }
    }

    private fun exportIcons(ctx: Context, btn: View) {
        // Export does not use the preview bitmap, so it works even when the arguments were
        // invalid.
        ExportLayerIconsTask(ctx).execute()
    }

    private class ExportLayerIconsTask(private val ctx: Context) : AsyncTask<Void, Void, File?>() {

        /**
         * Set on the background thread and read in onPostExecute to choose the toast message.
         */
        private var error: Exception? = null

        override fun doInBackground(vararg params: Void?): File? {
            val handler = File(SharedFileHelper.getSharedDir(ctx), "layericons.zip")
            var zos: ZipOutputStream? = null
            try {
                zos = ZipOutputStream(FileOutputStream(handler))
                // Level 0 stores the entries without compression.
                zos.setLevel(0)

                // Failures inside writeIconFiles are logged and swallowed, so the zip can still be
                // produced holding only layers.txt.
                writeIconFiles(zos)

                // one line per layer: id and label, tab separated
                val buf = StringBuilder()
                DbLayerManager.getInstance(ctx).getLayerInfos(null, null).forEach { info ->
                    buf.append("${info.layerId}\t${info.label}\n")
                }
                zos.writeZipEntry("layers.txt", buf.toString())
                return handler
            } catch (e: Exception) {
                error = e
                logError(e)
            } finally {
                try {
                    zos?.close()
                } catch (e1: IOException) {
                    logError(e1)
                }
            }

            // Reached only when an exception was caught above; the null result makes onPostExecute
            // show the error.
            return null
        }

        private fun writeIconFiles(zos: ZipOutputStream) {
            try {
                PhotoHelper.getThumbsDir(ctx).listFiles { _, name ->
                    name.startsWith("layer_icon_")
                }.forEach { f ->
                    val fis = FileInputStream(f)
                    // Each entry is named after its source file and closed before the next one is
                    // opened.
                    zos.putNextEntry(ZipEntry(f.name))
                    fis.use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            } catch (e: Exception) {
                logError(e)
            }
        }

        override fun onPostExecute(result: File?) {
            if (null != result) {
                SharedFileHelper.shareFile(ctx, result, null, "Layer Icons")
            } else {
                // Falls back to the generic error string when there is no exception or it has no
                // message.
                Toast.makeText(ctx, error?.message ?: ctx.getString(AppRes.string.error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object
}
