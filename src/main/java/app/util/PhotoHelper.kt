/*
 * Captures, imports, rotates, scales and thumbnails photos kept in the app's external pictures
 * directory, and hands them to other apps through FileProvider URIs. A camera capture is a
 * two-step flow: launchCamera clears pending state, creates the target file and its content URI
 * and stores them in photoFile and photoUri; a later importJob or importFile call with a null uri
 * returns that stored pair. Imports with a uri copy or re-encode the source into the photos
 * directory on Dispatchers.IO and report back on the main thread. Thumbnails are circular PNGs
 * cached under cacheDir/thumbs and rebuilt with Picasso only when missing.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.ResourceIds2
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PhotoHelper {

    fun interface ImportCallback {
        fun onImported(result: Pair<Uri, File>?, errorMsg: String?)
    }

    /**
     * Shared pending-capture state, set by createPhotoFile, createNamedPhotoFile and getShareUri
     * and read by importJob's null-uri branch; every getShareUri or createNamedPhotoFile call
     * overwrites it, not only camera captures.
     */
    private var photoFile: File? = null
    private var photoUri: Uri? = null
    private var importedFile: File? = null

    /**
     * Names depend only on the current second, so two files created within the same second get the
     * same name.
     */
    private fun createTimestamp() = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    /**
     * Strips any directory part from a provider-supplied display name so the copy cannot land
     * outside the photos dir; empty, "." and ".." yield null so the caller falls back to a
     * timestamp.
     */
    private fun baseFileName(name: String): String? {
        val base = File(name).name
        return if (base.isEmpty() || base == "." || base == "..") null else base
    }

    /**
     * Maps the EXIF orientation tag to the clockwise turn needed to show the image upright;
     * ROTATE_270 is returned as -90, the same end position. Missing data, a missing tag and
     * flipped or transposed orientations all give 0.
     */
    fun getRotationDegrees(ei: ExifInterface?): Float {
        if (ei == null) return 0f
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> -90f
            else -> 0f
        }
    }

    /**
     * Returns null for no rotation so createBitmap copies the pixels unchanged; otherwise rotates
     * about the bitmap centre, e.g. 4000x3000 at 90 rotates around (2000, 1500).
     */
    private fun buildRotationMatrix(width: Int, height: Int, degrees: Float): Matrix? {
        if (degrees == 0f) return null
        return Matrix().apply {
            postRotate(degrees, width / 2f, height / 2f)
        }
    }

    /**
     * Needs two separate streams because ei was already built by reading the first one. The output
     * has no rotation left in its pixels' metadata, so the orientation tag is reset to NORMAL
     * afterwards; without that, viewers would rotate the already-upright image a second time.
     */
    private fun saveRotatedCopy(ei: ExifInterface, stream: InputStream, file: File) {
        val rotation = getRotationDegrees(ei)
        val decoded = BitmapFactory.decodeStream(stream)
        val width = decoded.width
        val height = decoded.height
        val matrix = buildRotationMatrix(width, height, rotation)
        val result = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true)

        file.outputStream().use { os ->
            result.compress(Bitmap.CompressFormat.JPEG, 79, os)
        }
        decoded.recycle()

        val outExif = ExifInterface(file.absolutePath)
        outExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        outExif.saveAttributes()
    }

    /**
     * Checks run in order and stop at the first missing permission, so one call triggers at most
     * one permission request; false means the camera must not be launched yet.
     */
    private fun ensurePermissions(activity: Activity, requestCode: Int): Boolean {
        if (!DeviceUtils.isUsable(activity)) return false
        if (!requestStoragePermission(activity, requestCode)) return false
        return requestCameraPermission(activity, requestCode)
    }

    private fun requestStoragePermission(activity: Activity, requestCode: Int): Boolean {
        // WRITE_EXTERNAL_STORAGE is only checked below Android 13 (TIRAMISU); from 13 on this step
        // always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                requestCode
            )
            return false
        }
        return true
    }

    private fun requestCameraPermission(activity: Activity, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                requestCode
            )
            return false
        }
        return true
    }

    /**
     * Records the file as the pending capture target; the name is "<timestamp>.jpg" in the photos
     * directory.
     */
    private fun createPhotoFile(context: Context): File {
        val timeStamp = createTimestamp()
        val pd = getPhotosDir(context)
        val pf = File(pd, "$timeStamp.jpg")
        photoFile = pf
        return pf
    }

    private fun createCaptureUri(context: Context): Uri {
        val photoFile = createPhotoFile(context)
        return getShareUri(context, photoFile)
    }

    /**
     * Creating the URI has the side effect of setting photoFile and photoUri, which importJob
     * later reads when called without a uri; EXTRA_OUTPUT tells the camera app to write the full
     * image there.
     */
    private fun buildCaptureIntent(context: Context): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, createCaptureUri(context))
        }
    }

    private fun clearPending() {
        photoFile = null
        photoUri = null
        importedFile = null
    }

    fun getThumbsDir(ctx: Context): File {
        return File(ctx.cacheDir, "thumbs")
    }

    /**
     * Only the last directory level is created, as cacheDir itself already exists. Example: prefix
     * "small_" and name "a.jpg" give cacheDir/thumbs/small_a.jpg.
     */
    fun thumbFileFor(ctx: Context, filePrefix: String, fName: String): File {
        val dir = getThumbsDir(ctx)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir, "$filePrefix$fName")
    }

    /**
     * Returns null when the uri has no path segments.
     */
    fun thumbFileForUri(ctx: Context, filePrefix: String, imageUri: Uri): File? {
        val lastPathSegment = imageUri.lastPathSegment ?: return null
        return thumbFileFor(ctx, filePrefix, lastPathSegment)
    }

    /**
     * Cache lookup by prefix plus photo name: an existing thumbnail is decoded as is, even if the
     * photo or sideLen changed since; otherwise it is built and saved as PNG, which keeps the
     * transparent corners of the circle.
     */
    fun loadThumbnail(ctx: Context, photoFile: File, thumbsPrefix: String, sideLen: Int): Bitmap? {
        val thumbFile = thumbFileFor(ctx, thumbsPrefix, photoFile.name)

        var ret: Bitmap? = null
        if (thumbFile.exists()) {
            ret = BitmapFactory.decodeFile(thumbFile.absolutePath)
        } else {
            ret = decodeThumbnail(ctx, photoFile, sideLen)
            ret?.let {
                thumbFile.outputStream().use { os ->
                    it.compress(Bitmap.CompressFormat.PNG, 100, os)
                }
            }
        }

        return ret
    }

    /**
     * Picasso's synchronous get() blocks and must not run on the main thread; that is why
     * loadThumbnailAsync calls loadThumbnail on Dispatchers.IO. Any failure is logged and yields
     * null.
     */
    private fun decodeThumbnail(ctx: Context, photo: File, sideLen: Int): Bitmap? {
        var result: Bitmap? = null
        try {
            result = Picasso.get().load(photo).resize(sideLen, sideLen).transform(CircleTransform()).get()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
        return result
    }

    /**
     * Loads on Dispatchers.IO and invokes cb on the main thread, with null when the thumbnail
     * could not be produced.
     */
    fun loadThumbnailAsync(ctx: Context, photoFile: File, thumbsPrefix: String, sidelen: Int, cb: (Bitmap?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val thumb = withContext(Dispatchers.IO) {
                loadThumbnail(ctx, photoFile, thumbsPrefix, sidelen)
            }

            cb.invoke(thumb)
        }
    }

    /**
     * Relies on the uri's last path segment being the file name inside the photos directory;
     * returns null if no such file exists.
     */
    fun findPhotoFile(ctx: Context, uri: Uri): File? {
        val f = File(getPhotosDir(ctx), uri.lastPathSegment)
        return if (f.exists()) f else null
    }

    class ImageInfo(val width: Int, val height: Int, val length: Long, private val mimeType: String)

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. For a file that
     * cannot be decoded, outMimeType stays null, the !! throws inside the try and the method
     * returns null.
     */
    fun readImageInfo(imgFile: File): ImageInfo? {
        var ret: ImageInfo? = null

        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            BitmapFactory.decodeFile(imgFile.absolutePath, options)

            ret = ImageInfo(
                options.outWidth,
                options.outHeight,
                imgFile.length(),
                options.outMimeType!!
            )
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }

        return ret
    }

    /**
     * The authority is the resource prefix plus ".SharedFilesProvider" and must match a declared
     * FileProvider. The resulting URI is also stored as the pending photoUri.
     */
    fun getShareUri(ctx: Context, photoFile: File): Uri {
        val fauth = ctx.getString(ResourceIds2.provider_authority_prefix)
        val authority = "$fauth.SharedFilesProvider"
        photoUri = FileProvider.getUriForFile(ctx, authority, photoFile)
        AppLog.log("file uri: $photoUri")
        return photoUri!!
    }

    /**
     * Opens a chooser for apps that can view the image, granting them read access to the content
     * URI.
     */
    fun shareImage(ctx: Context, contentUri: Uri) {
        val shareIntent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/*"
            data = contentUri
            putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        ctx.startActivity(
            Intent.createChooser(
                shareIntent,
                ctx.getString(ResourceIds2.view_chooser_title)
            )
        )
    }

    /**
     * Passes the URI to FileShareHelper.shareStream with the share title and an image/jpeg type.
     */
    fun viewImage(ctx: Context, uri: Uri) {
        FileShareHelper.shareStream(ctx, uri, ctx.getString(ResourceIds2.share_title), null, null, "image/jpeg")
    }

    // Copies the given image into the photos dir; without a uri the last captured photo is returned.
    fun importFile(ctx: Context, uri: Uri?, callback: ImportCallback, importAndScale: Boolean) {
        // The error lambda runs on the IO thread before withContext returns, so error is already
        // set when the callback runs on the main thread; on failure the result is null and
        // errorMsg holds the message.
        CoroutineScope(Dispatchers.Main).launch {
            var error: Exception? = null
            val result = withContext(Dispatchers.IO) {
                importJob(uri, ctx, importAndScale) { error = it }
            }

            callback.onImported(result, error?.localizedMessage)
        }
    }

    // Copies the given image into the photos dir (blocking); without a uri the last captured photo is returned.
    fun importJob(uri: Uri?, ctx: Context, importAndScale: Boolean, onError: (Exception) -> Unit): Pair<Uri, File>? {
        var ret: Pair<Uri, File>? = null

        try {
            if (uri != null) {
                // Without a usable display name the file is named by timestamp alone, without a
                // .jpg extension.
                val name = FileUtils2.getDisplayName(ctx, uri)?.let { baseFileName(it) } ?: createTimestamp()

                val targetFile = createNamedPhotoFile(ctx, name).also {
                    importedFile = it
                }

                val cr = ctx.applicationContext.contentResolver

                cr.openInputStream(uri)?.also { inStream ->
                    if (importAndScale) {
                        // With importAndScale the image is decoded, turned upright from its EXIF
                        // orientation and re-encoded as JPEG quality 79; without it the bytes are
                        // copied unchanged.
                        val ei = ExifInterface(inStream)
                        cr.openInputStream(uri)?.also { stream2 ->
                            saveRotatedCopy(ei, stream2, targetFile)
                        }
                    } else {
                        FileUtils2.copyStreamToFile(inStream, targetFile)
                    }

                    // Asks the media scanner to index the new file so gallery apps can see it.
                    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    val fileUri: Uri = Uri.fromFile(targetFile)
                    mediaScanIntent.data = fileUri
                    ctx.sendBroadcast(mediaScanIntent)
                }

                val imageUri = getShareUri(ctx, targetFile)

                ret = Pair(imageUri, targetFile)
            } else {
                // Capture result: returns the pair set up by launchCamera only when both the file
                // and the URI are present, otherwise null.
                photoUri?.let { uri ->
                    photoFile?.also {
                        ret = Pair(uri, it)
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            onError(e)
        }

        return ret
    }

    /**
     * Can be null when external storage is not available.
     */
    fun getPhotosDir(ctx: Context): File? {
        return ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    /**
     * Scales to exactly width x height, so the aspect ratio changes unless the caller keeps it.
     * With returnBmp false the scaled bitmap is recycled and null returned; any exception is
     * logged and also gives null.
     */
    fun scaleAndSave(inFile: File, outFile: File, width: Int, height: Int, returnBmp: Boolean): Bitmap? {
        val bmp = BitmapFactory.decodeFile(inFile.absolutePath)
        try {
            val scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, true)
            try {
                outFile.outputStream().use {
                    scaledBmp.compress(Bitmap.CompressFormat.JPEG, 79, it)
                    it.flush()
                }
                return if (returnBmp) scaledBmp else null.also { scaledBmp.recycle() }
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }

        return null
    }

    /**
     * Does nothing if the fragment is detached. Pending state is cleared first so a later null-uri
     * import cannot return an older capture. When a permission is missing only the request is
     * started, and launchCamera must be called again after it is granted to open the camera.
     */
    fun launchCamera(fragment: Fragment, requestCode: Int) {
        val activity = fragment.activity
        if (activity != null) {
            clearPending()
            if (ensurePermissions(activity, requestCode)) {
                val context = fragment.requireContext()
                fragment.startActivityForResult(buildCaptureIntent(context), requestCode)
            }
        }
    }

    /**
     * Indices follow the order of scaleTypeNames, e.g. 1 gives CENTER_CROP ("Center_Crop"); any
     * index outside 0..6 falls back to CENTER.
     */
    fun toScaleType(index: Int): ImageView.ScaleType {
        return when (index) {
            0 -> ImageView.ScaleType.CENTER
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            3 -> ImageView.ScaleType.FIT_CENTER
            4 -> ImageView.ScaleType.FIT_END
            5 -> ImageView.ScaleType.FIT_START
            6 -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER
        }
    }

    fun scaleTypeNames() = arrayOf(
        "Center",
        "Center_Crop",
        "Center_Inside",
        "Fit_Center",
        "Fit_End",
        "Fit_Start",
        "Fit_XY"
    )

    /**
     * Also records the file as the pending photoFile.
     */
    fun createNamedPhotoFile(ctx: Context, imageFileName: String): File {
        val pd = getPhotosDir(ctx)
        val pf = File(pd, imageFileName)
        photoFile = pf

        return pf
    }

    /**
     * Picasso transformation that crops the centred square and draws it as a circle.
     */
    class CircleTransform: Transformation {
        override fun transform(source: Bitmap): Bitmap {
            // Example: a 400x300 source gives size 300 and a crop starting at x 50, y 0.
            val size = Math.min(source.width, source.height)
            var squaredBitmap = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
            // Picasso requires a transformation to recycle the source when it returns a different
            // bitmap, and not to recycle it when the same one is reused.
            if (squaredBitmap != source) {
                source.recycle()
            }
            val out = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint()
            // The shader fills the circle with the square's pixels; everything outside the circle
            // stays transparent.
            paint.shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.isAntiAlias = true
            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)
            squaredBitmap.recycle()
            return out
        }

        /**
         * Used by Picasso in its cache key, so results of this transformation are kept apart from
         * untransformed ones.
         */
        override fun key() = "circle"
    }

    /**
     * Builds a multi-line text: date/time, rotation in degrees from getRotationDegrees, and, only
     * when the EXIF has GPS data, the coordinates formatted by the user's chosen formatter with
     * latLong[0] as latitude and latLong[1] as longitude.
     */
    fun describeExif(ctx: Context, exifData: ExifInterface): String {
        val s1 = StringBuilder()
        val dt = exifData.getAttribute("DateTime")
        s1.append(ctx.getString(ResourceIds2.date_time))
        s1.append(":\t$dt\n")
        val rot = getRotationDegrees(exifData)
        s1.append("Rotation:\t$rot")
        val latLong = exifData.latLong
        if (latLong != null) {
            s1.append("\n")
            s1.append(ctx.getString(AppResources2.StringRes.coordinates))
            s1.append(":\n")
            val formatter = CoordinateFormatFactory.getFormatter(ctx)
            val lat = formatter.formatCoordinates(latLong[0], latLong[1], " ")
            s1.append(lat)
        }
        return s1.toString()
    }
}
