package app.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

object MimeTypeResolver {
    /**
     * Get the MIME type for the given URI.
     *
     * @param uri the URI.
     * @return the MIME type string or NULL.
     */
    fun getMimeType(ctx: Context, uri: Uri): String? {
        // A null file name gives a null MIME type.
        return mimeTypeFromName(FileUtils2.getFileName(ctx, uri))
    }

    /**
     * Get the MIME type for the given [File] based on the file's name.
     *
     * @param file the file.
     * @return the MIME type string or NULL.
     */
    fun getMimeType(file: File): String? {
        val ext = FileUtils2.getFileExtension(file)
        return mimeTypeFromName(ext)
    }

    /**
     * Get the MIME type from the given file-name or extension.
     *
     * @param fileNameOrExtension a name or extension of a file.
     * @return the MIME type string or NULL.
     */
    fun mimeTypeFromName(fileNameOrExtension: String?): String? {
        fileNameOrExtension ?: return null

        val normalizedFileNameOrExtension: String = fileNameOrExtension.lowercase(Locale.ROOT).let {
            // "Track.KML" becomes "kml". A value without a dot is used whole, so a bare extension
            // passes through.
            it.substringAfterLast('.')
        }
        // Unrecognised input becomes "text/plain", so this returns null only for null input.
        return mimeTypeFromExtension(normalizedFileNameOrExtension) ?: "text/plain"
    }

    fun mimeTypeFromExtension(ext: String?): String? {
        // The platform map is asked first; the table below covers extensions it doesn't know.
        // Callers must pass lowercase text, because nothing here lowercases it.
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let {
            return it
        }

        return if (ext == null) {
            null
        } else when (ext) {
            "csv", "txt" -> "text/plain"
            "gpx" -> "application/gpx+xml"
            "jpeg", "jpg" -> "image/jpeg"
            "kml" -> "application/vnd.google-earth.kml+xml"
            "kmz" -> "application/vnd.google-earth.kmz"
            "xml" -> "application/xml"
            "zip" -> "application/zip"
            "pdf" -> "application/pdf"
            else -> null
        }
    }

    fun mimeTypesFromExtensions(fExts: Array<String>): Array<String>? {
        val mts = ArrayList<String>()
        for (f in fExts) {
            mimeTypeFromExtension(FileUtils2.getExtensionFromName(f))?.let {
                mts.add(it)
            }
        }
        // Unknown extensions are skipped. If none are known, the result is null rather than an
        // empty array.
        return if (mts.isNotEmpty()) {
            mts.toTypedArray()
        } else null
    }
}
