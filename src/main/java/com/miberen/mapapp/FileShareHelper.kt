package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import app.util.FileUtils2
import com.miberen.mapapp.model.NamedItem
import java.util.Locale

/**
 * Shares streams (files behind a content Uri) and text with other apps via a chooser; knows the
 * file formats used to export and import the app's items.
 */
object FileShareHelper {

    /**
     * The formats items can be exported to / imported from, with their file extension and mime type.
     */
    enum class ExportFormat(val extension: String, val mimeType: String) {
        KML("kml", "application/vnd.google-earth.kml+xml"),
        KMZ("kmz", "application/vnd.google-earth.kmz"),
        GPX("gpx", "application/gpx+xml"),
        CSV("csv", "text/csv"),
        TEXT("txt", "text/plain"),
        MIBEREN_WAYPOINT("mwpz", "application/zip"),
        TCX("tcx", "application/vnd.garmin.tcx+xml"),
        GEOJSON("geojson", "application/geo+json"),
        APPLINK("url", "text/plain");

        companion object {
            /**
             * The format for a file [extension] (without the dot, any case), null if unknown.
             */
            @JvmStatic
            fun fromExtension(extension: String?): ExportFormat? {
                if (extension.isNullOrEmpty()) return null
                val ext = extension.lowercase(Locale.ROOT)
                return entries.firstOrNull { it.extension == ext }
            }

            /**
             * The format for a [mimeType], null if unknown.
             */
            @JvmStatic
            fun fromMimeType(mimeType: String?): ExportFormat? {
                if (mimeType.isNullOrEmpty()) return null
                return entries.firstOrNull { it.mimeType.equals(mimeType, ignoreCase = true) }
            }
        }
    }

    /**
     * Find the format of the file behind [uri]: by the extension of its display name (or path),
     * else by its mime type. Null if unknown.
     */
    @JvmStatic
    fun formatFromUri(ctx: Context, uri: Uri): ExportFormat? {
        val name = try {
            FileUtils2.getDisplayName(ctx, uri)
        } catch (e: Exception) {
            null
        } ?: uri.lastPathSegment
        ExportFormat.fromExtension(FileUtils2.getExtensionFromName(name))?.let { return it }
        val mimeType = try {
            ctx.contentResolver.getType(uri)
        } catch (e: Exception) {
            null
        }
        return ExportFormat.fromMimeType(mimeType)
    }

    /**
     * The name of [format] to show to the user (e.g. "GPX").
     */
    @JvmStatic
    fun displayName(ctx: Context, format: ExportFormat): String = format.extension.uppercase(Locale.ROOT)

    /**
     * [name] with the extension of [format] appended, unless it ends with it already.
     */
    @JvmStatic
    fun withExtension(name: String, format: ExportFormat): String {
        val suffix = "." + format.extension
        return if (name.endsWith(suffix, ignoreCase = true)) name else name + suffix
    }

    /**
     * A file name (with the extension of [format]) for exporting [items]: the item's name for a single
     * item, else "[label]_[suffix]". Characters not allowed in file names are replaced.
     */
    @JvmStatic
    fun buildNameWithExtension(format: ExportFormat, label: String, suffix: String, items: List<NamedItem>): String {
        val baseName = if (items.size == 1 && items[0].getName().isNotBlank()) {
            items[0].getName()
        } else {
            label + "_" + suffix
        }
        return withExtension(sanitizeFileName(baseName), format)
    }

    /**
     * A short label describing [items]: "[singleLabel]: name" for one item, "[pluralLabel] (count)" else.
     */
    @JvmStatic
    fun buildItemLabel(pluralLabel: String, singleLabel: String, items: List<NamedItem>): String {
        return if (items.size == 1) {
            singleLabel + ": " + items[0].getName()
        } else {
            pluralLabel + " (" + items.size + ")"
        }
    }

    /**
     * A link that opens [location] in a web map.
     */
    @JvmStatic
    fun mapsLink(location: Location): String {
        return String.format(Locale.US, "https://maps.google.com/maps?q=%.6f,%.6f", location.latitude, location.longitude)
    }

    private fun sanitizeFileName(name: String): String {
        return name.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
    }

    /**
     * Share the content behind [uri] (e.g. as a mail attachment).
     *
     * @param recipient Optional recipient (email address).
     * @param subject Subject / title of the share.
     * @param body Optional text to send along.
     * @param mimeType The mime type of the content.
     */
    @JvmStatic
    fun shareStream(ctx: Context, uri: Uri, recipient: String?, subject: String?, body: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType ?: "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fillExtras(this, recipient, subject, body)
        }
        startChooser(ctx, intent, subject)
    }

    /**
     * Share plain [text].
     */
    @JvmStatic
    fun shareText(ctx: Context, recipient: String?, subject: String?, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            fillExtras(this, recipient, subject, text)
        }
        startChooser(ctx, intent, subject)
    }

    private fun fillExtras(intent: Intent, recipient: String?, subject: String?, body: String?) {
        if (!recipient.isNullOrBlank()) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body)
    }

    private fun startChooser(ctx: Context, intent: Intent, title: String?) {
        val chooser = Intent.createChooser(intent, title)
        if (ctx !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}
