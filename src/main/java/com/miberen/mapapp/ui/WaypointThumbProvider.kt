package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.db.WayPointRepository
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The small picture of a waypoint in its sheet: its first photo, scaled down in the background and handed to the
 * [ThumbListener].
 */
class WaypointThumbProvider(ctx: Context, private val listener: ThumbListener) {

    interface ThumbListener {
        fun onThumbnailLoaded(itemId: Long, bmp: Bitmap)
    }

    private val appCtx = ctx.applicationContext
    private val size = (64 * ctx.resources.displayMetrics.density).toInt()
    private var pending: Job? = null

    /** Starts loading the waypoint's photo; false if it has none (the caller shows its icon instead). */
    fun tryLoad(wp: WayPoint, iv: ImageView): Boolean {
        val photo = WayPointRepository.getOrCreate(appCtx).getPhotos(wp.getId()).firstOrNull() ?: return false
        val file = File(photo.filePath)
        if (!file.exists()) return false
        cancelPending()
        pending = CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) { decode(file) } ?: return@launch
            listener.onThumbnailLoaded(wp.getId(), bmp)
        }
        return true
    }

    fun cancelPending() {
        pending?.cancel()
        pending = null
    }

    private fun decode(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
