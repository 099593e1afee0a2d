/*
 * Shows one photo in an ImageView built in code, from the photo_uri argument or a later loadPhoto
 * call. loadPhoto reads the image twice through the content resolver, first only its size, then
 * decoded with a power-of-two sample size. A tap passes the view, the URI and a thumbnail file to
 * the host activity when it implements Callback.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.util.AppLog
import app.util.PhotoHelper
import java.io.File

/**
 * A waypoint's photo in the content frame of the details screen (argument "photo_uri"). A tap on the photo hands
 * it to the host's [Callback], which opens it full screen.
 */
class ViewPhotoFragment : Fragment() {

    interface Callback {
        fun onImageReady(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?)
    }

    /**
     * Kept while the view is recreated, so onCreateView reloads the photo last set by the
     * arguments or by loadPhoto.
     */
    private var photoUri: Uri? = null
    private var imageView: ImageView? = null
    /**
     * Remembered so that a scale type set before the view exists is applied when the view is
     * created.
     */
    private var scaleType = ImageView.ScaleType.CENTER_CROP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUri = arguments?.getString("photo_uri")?.let { Uri.parse(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val iv = ImageView(requireContext())
        iv.scaleType = scaleType
        iv.setOnClickListener {
            val uri = photoUri
            val thumb = uri?.let { PhotoHelper.thumbFileForUri(requireContext(), "thumb_wp_", it) }
            (activity as? Callback)?.onImageReady(iv, uri, thumb)
        }
        imageView = iv
        photoUri?.let { loadPhoto(it) }
        return iv
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the view is gone, loadPhoto only records the URI.
        imageView = null
    }

    /** Shows the photo at [uri], scaled down to about the size of the screen. */
    fun loadPhoto(uri: Uri) {
        photoUri = uri
        // Without a view only the URI is stored, and onCreateView loads it later.
        val iv = imageView ?: return
        try {
            val resolver = iv.context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val screen = iv.resources.displayMetrics.widthPixels.coerceAtLeast(1)
            var sample = 1
            // Only the width is compared. Example: a 4000-pixel-wide photo on a 1080-pixel screen
            // passes at 2 (2000 ≥ 1080) and stops at 4 (1000 < 1080), so it is decoded at sample
            // 2, 2000 pixels wide.
            while (bounds.outWidth / (sample * 2) >= screen) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A null stream or an undecodable image sets a null bitmap and clears the view.
            // Exceptions are logged and leave the current image in place.
            iv.setImageBitmap(resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) })
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    fun setScaleType(type: ImageView.ScaleType) {
        scaleType = type
        imageView?.scaleType = type
    }

    fun getPhotoUri(): Uri? = photoUri
}
