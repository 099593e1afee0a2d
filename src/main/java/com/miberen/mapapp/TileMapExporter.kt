/*
 * Renders the current map view into a full-size ARGB bitmap and either prints it or writes it as a
 * PNG file. Both functions start on the main dispatcher, draw (and write) on the IO dispatcher,
 * and keep any exception in exEx. They then check that the activity is still usable before any UI
 * work. A failure is shown as a short toast with the formatted exception.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.print.PrintHelper
import app.dialogs.SelectionDialogFragment
import app.resources.AppResources
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ErrorFormatter
import app.util.ScreenHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Exports a map to a file or sends it to the print system.

fun TileMapActivity.printMap() {
    CoroutineScope(Dispatchers.Main).launch {
        var exEx: Exception? = null
        val bm = withContext(Dispatchers.IO) {
            try {
                val mapView = getMapView() as View
                val cacheBitmap = Bitmap.createBitmap(
                    mapView.width,
                    mapView.height,
                    Bitmap.Config.ARGB_8888
                )
                getMapView().drawOnBitmap(cacheBitmap, cacheBitmap.width, cacheBitmap.height, 1f, null)
                cacheBitmap
            } catch (e: Exception) {
                AppLog.logError(e)
                // Kept outside the IO block so the toast below can format it on the main thread.
                exEx = e
                null
            }
        }

        // Stops here when the activity is no longer usable, so neither printing nor a toast
        // touches a dead window.
        if (!DeviceUtils.isUsable(this@printMap)) return@launch

        if (bm != null) {
            val printHelper = PrintHelper(this@printMap)
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            // The bitmap is recycled only in the print completion callback, after the print system
            // has finished with it.
            printHelper.printBitmap(getString(AppResources.snapshotfileprefix), bm) {
                bm.recycle()
            }
        } else {
            Toast.makeText(
                this@printMap,
                exEx?.let { ErrorFormatter.format(it, this@printMap) }, Toast.LENGTH_SHORT
            ).show()
        }
    }
}

fun TileMapActivity.saveMapToFile(outFile: File) {
    // Orientation stays locked for the whole save so a rotation does not recreate the activity
    // mid-write; the lock is released below on both success and failure.
    ScreenHelper.updateOrientationLock(this, true)
    CoroutineScope(Dispatchers.Main).launch {
        val mapView = getMapView() as View
        val bitmap = Bitmap.createBitmap(
            mapView.width,
            mapView.height,
            Bitmap.Config.ARGB_8888
        )

        var exEx: Exception? = null

        val res = withContext(Dispatchers.IO) {
            try {
                getMapView().drawOnBitmap(bitmap, bitmap.width, bitmap.height, 1f, null)
                FileOutputStream(outFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                bitmap.recycle()
                true
            } catch (e: Exception) {
                AppLog.logError(e)
                exEx = e
                false
            }
        }

        // Released before the usability check so the lock is lifted even when the activity is
        // gone.
        ScreenHelper.updateOrientationLock(this@saveMapToFile, false)

        if (!DeviceUtils.isUsable(this@saveMapToFile)) return@launch

        when (res) {
            true -> {
                val selectDlg = SelectionDialogFragment()
                val bundle = Bundle()
                val items = arrayOf(
                    getString(ResourceIds2.showImage),
                    getString(ResourceIds2.menuShare)
                )
                // The selection dialog receives this action code and two labels, show image then
                // share, in that order.
                bundle.putInt("action", 323)
                bundle.putStringArray("slct.arr", items)
                selectDlg.arguments = bundle
                DialogHelper.showDialog(supportFragmentManager, selectDlg)
            }

            false -> {
                Toast.makeText(
                    this@saveMapToFile,
                    exEx?.let { ErrorFormatter.format(it, this@saveMapToFile) },
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
