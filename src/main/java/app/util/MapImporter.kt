/*
 * Starts map-file imports and turns their results into a layer-adding screen. On Android Q and
 * later most formats open AddMapAssistantActivity with the format's code. Older versions, and
 * Mapsforge in file-browser mode, use the shared file picker after a READ_EXTERNAL_STORAGE check.
 * The import code doubles as both the picker and the permission request code, so the host activity
 * must forward both kinds of callback here: onRequestPermissionsResult restarts the same import,
 * and onImportResult hands the picked file to launchImportActivity. launchImportActivity stores
 * the file's folder under "last_import_dir", and resolveImportDir reads it back as the next start
 * folder.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.LayerProvider as MapAppSpecifics
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.TileLayerFactory as UserAddedLayer
import com.miberen.mapapp.R.string as MapFormatLabels
import com.miberen.mapapp.R.string as StringRes
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Builds and launches supported import sequences such as Mapsforge, OZI, MBTiles etc.
 *
 */
// Request codes: 4700 OZI, 4711 GDAL, 4712 Mapsforge, 4714 Mapsforge (file browser),
// 4715 Garmin, 4716 MBTiles, 4717 GeoPDF, 4718 GeoTIFF
object MapImporter {
    /**
     * A single picker instance serves every import. startFilePicker launches it, and
     * onImportResult passes it the activity result to decode, under the same request code.
     */
    private val launcher = FilePicker()

    private val supportedExtensions = arrayOf("map", "ozf2")

    /* Represents a digital map format that can be loaded into this app.  */
    enum class MapFormat(val code: Int) {
        // code is the integer sent as the "pickMap" extra by openMapAssistant and read back by
        // fromCode. UNKNOWN is -1, which no other entry uses.
        OZI(1), // OZI maps (.map)
        MAPSFORGE(2), // Mapsforge vector maps (.map)
        MBTILES(3), // local MBTiles maps (.mbtiles)
        GARMIN(4), // Garmin maps
        GEOPDF(5), // Geo PDF (.pdf with geo-refs)
        GTIFF(6), // Geo TIFF (.tif with geo-refs)
        KMZ(7), // KMZ maps (.kmz)
        GDAL_GENERIC(123), // GDAL generic
        UNKNOWN(-1);

        // Dispatches on code rather than on the enum value itself, so UNKNOWN reaches the else
        // branch. Both string aliases name the same generated resource class.
        fun getLabel(ctx: Context): String {
            return when (code) {
                OZI.code -> ctx.getString(MapFormatLabels.ozi)
                MAPSFORGE.code -> ctx.getString(MapFormatLabels.mapsforge)
                MBTILES.code -> ctx.getString(MapFormatLabels.mbtiles)
                GARMIN.code -> ctx.getString(MapFormatLabels.garmin)
                GEOPDF.code -> ctx.getString(MapFormatLabels.geopdf)
                GTIFF.code -> ctx.getString(MapFormatLabels.geotiff)
                KMZ.code -> ctx.getString(MapFormatLabels.kmz)
                GDAL_GENERIC.code -> ctx.getString(MapFormatLabels.gdalGeneric)
                else -> ctx.getString(StringRes.unknownMapFormat)
            }
        }

        companion object {
            /**
             * Inverse of code. Any unlisted integer, such as 0 or 8, yields UNKNOWN instead of
             * throwing.
             */
            fun fromCode(code: Int): MapFormat {
                return when (code) {
                    OZI.code -> OZI
                    MAPSFORGE.code -> MAPSFORGE
                    MBTILES.code -> MBTILES
                    GARMIN.code -> GARMIN
                    GEOPDF.code -> GEOPDF
                    GTIFF.code -> GTIFF
                    KMZ.code -> KMZ
                    GDAL_GENERIC.code -> GDAL_GENERIC
                    else -> UNKNOWN
                }
            }
        }
    }

    /* Detects the map format from the file extension and, for .map files, from the first line. */
    fun detectMapFormat(
        ctx: Context,
        uri: Uri
    ): MapFormat {
        // A missing display name, or a name without an extension, gives UNKNOWN before any stream
        // is opened. For example, "alps.MBTiles" lowercases to "mbtiles" and returns MBTILES.
        val name = FileUtils2.getDisplayName(ctx, uri) ?: return MapFormat.UNKNOWN
        val ext = FileUtils2.getExtensionFromName(name) ?: return MapFormat.UNKNOWN
        val lowerExt = ext.lowercase()

        if ("mbtiles" == lowerExt) return MapFormat.MBTILES
        if ("pdf" == lowerExt) return MapFormat.GEOPDF
        if ("tif" == lowerExt) return MapFormat.GTIFF
        if ("kmz" == lowerExt) return MapFormat.KMZ

        // OZI and Mapsforge both use .map, so the file content has to be inspected to tell them
        // apart.
        if (lowerExt == "map") {
            // The content resolver may return null here, and that case is reported as UNKNOWN.
            val iStream = ctx.contentResolver.openInputStream(uri)
            if (iStream == null) return MapFormat.UNKNOWN

            // use closes the reader and the stream on every exit, including the non-local return
            // taken inside the lambda.
            return BufferedReader(InputStreamReader(iStream)).use { r ->
                r.lineSequence().forEachIndexed { index, line ->
                    AppLog.logInfo("index: $index, line: $line")

                    // This return leaves detectMapFormat itself, so only the first line is ever
                    // read. A first line starting with "oziexplorer" in any letter case gives OZI;
                    // any other first line, even a blank one, gives MAPSFORGE.
                    return if (line.startsWith("oziexplorer", true)) MapFormat.OZI else MapFormat.MAPSFORGE
                }

                // Reached only when the sequence yields no lines at all, that is, for an empty
                // file.
                MapFormat.UNKNOWN
            }
        }

        // a matching extension does not lead to a specific format
        if (supportedExtensions.contains(lowerExt)) {
            MapFormat.Companion
        }

        // Any extension not matched above ends here as UNKNOWN.
        return MapFormat.UNKNOWN
    }

    /**
     * Resolves a format to a layer class through the app-specific provider. KMZ and UNKNOWN share
     * the fallback used for GDAL_GENERIC, and the result may be null, as the return type allows.
     */
    fun getLayerClassFor(ctx: Context, mapFormat: MapFormat): Class<*>? {
        val appSpecifics = MapAppSpecificsProvider.get(ctx)
        return when (mapFormat) {
            MapFormat.GDAL_GENERIC -> appSpecifics.getLayerClassByName("tc.gdl")
            MapFormat.GEOPDF -> appSpecifics.getLayerClassByName("tc.geopdf")
            MapFormat.GTIFF -> appSpecifics.getLayerClassByName("tc.geotiff")
            MapFormat.GARMIN -> appSpecifics.getLayerClassByName("tc.grmn")
            MapFormat.MAPSFORGE -> appSpecifics.getLayerClassByName("tc.mpsfrg")
            MapFormat.MBTILES -> appSpecifics.getLayerClassByName("tc.mbtiles")
            MapFormat.OZI -> appSpecifics.getLayerClassByName("tc.ozi")
            else -> appSpecifics.getLayerClassByName("tc.gdl")
        }
    }

    fun onImportResult(
        ctx: FragmentActivity,
        requestCodeFpPick: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // A cancelled or failed result is not claimed, so false is returned and the caller can
        // treat it as unhandled.
        if (resultCode != Activity.RESULT_OK) return false

        // Only these codes are claimed. Any other code returns false without touching the picker.
        when (requestCodeFpPick) {
            4700,
            4711,
            4712,
            4715,
            4716,
            4717,
            4718 -> {}
            else -> return false
        }

        // The picked file arrives later through the callback, and true is returned immediately
        // without waiting for it.
        launcher.onActivityResult(ctx, requestCodeFpPick, resultCode, data) { fr ->
            handleImportResult(ctx, requestCodeFpPick, fr)
        }

        return true
    }

    fun onRequestPermissionsResult(
        act: FragmentActivity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty array means the request was interrupted. Only the first result is checked,
        // because startFilePicker asks for exactly one permission.
        if (grantResults.isEmpty()) return
        if (grantResults.first() != PackageManager.PERMISSION_GRANTED) return

        // requestCode is the import code passed by startFilePicker, so a grant resumes that same
        // import. Unlisted codes such as 4716 or 4715 go through startImportByCode.
        when (requestCode) {
            4700 -> startOziImport(act)
            4712 -> startMapsforgeImport(act)
            4711 -> startGdalImport(act)
            4717 -> startGeoPdfImport(act)
            4718 -> startGeoTiffImport(act)
            else -> startImportByCode(act, requestCode)
        }
    }

    /* Import any of the supported raster/vector maps into the app. */
    fun startImportByCode(activity: FragmentActivity, importCode: Int) {
        // The central dispatcher. Codes without a dedicated starter, for example 4715, go straight
        // to startFilePicker with no preferred folder.
        when (importCode) {
            4711 -> startGdalImport(activity)
            4700 -> startOziImport(activity)
            4712 -> startMapsforgeImport(activity)
            4716 -> startMbtilesImport(activity)

            4717 -> startGeoPdfImport(activity)
            4718 -> startGeoTiffImport(activity)

            4714 -> {
                // Forces the file picker for Mapsforge even on Android Q and later.
                startMapsforgeImport(activity, true)
            }

            else -> startFilePicker(activity, importCode, null)
        }
    }

    /*
     * Resolves the import source directory that should be provided to the file-picker, falling back
     * to the last used import directory or the downloads directory.
     *
     * @param activity The hosting activity.
     * @param wantedDir The directory that was explicitly requested or null.
     * @return The resolved directory that should be provided to the file-picker
     */
    private fun resolveImportDir(activity: Activity, wantedDir: File?): File {
        // An explicit folder wins. Otherwise the folder saved by launchImportActivity is used, and
        // on a first import the public Downloads folder. The saved path is not checked for
        // existence here.
        val startDir: File = if (wantedDir == null) {
            val prefs = activity.getPreferences(Context.MODE_PRIVATE)
            val path = prefs.getString("last_import_dir", null)
            if (path != null) File(path) else Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
        } else {
            wantedDir
        }
        return startDir
    }

    /**
     * Returns a title to be used by the file picker based on the provided request code.
     *
     * @param importCode A request code.
     * @return A title to be used by the file picker based on the provided request code.
     */
    private fun getPickerTitle(importCode: Int): String {
        // Codes 4716, 4717 and 4718 have no title of their own and share the generic raster title.
        return when (importCode) {
            4700 -> "Pick OZI Map file (.map)"
            4715 -> "Pick a Garmin file"
            4712 -> "Pick a Mapsforge vector map file"
            4711 -> "Pick a raster file"

            else -> "Pick a raster file"
        }
    }

    private fun getUserLayerTags(ctx: Context, requestIdFpPick: Int): Array<String>? {
        return when (requestIdFpPick) {
            // This code gets no extension filter, so buildImportParams leaves the picker's
            // extensions and hint unset.
            4711 -> null

            else -> {
                // The layer is instantiated only to ask which file extensions it accepts. A null
                // class, a failed creation or a failed cast all fall through to null, exactly like
                // having no filter.
                val layerClass = getLayerClass(ctx, requestIdFpPick)
                if (layerClass != null) {
                    try {
                        val layer =
                            MapAppSpecificsProvider.get(ctx).createLayer(layerClass) as UserAddedLayer
                        // This return exits getUserLayerTags directly, so the trailing null is
                        // reached only on the failure paths.
                        return layer.getSupportedExtensions()
                    } catch (e: Exception) {
                        AppLog.logErrorTagged(e)
                    }
                }
                null
            }
        }
    }

    private fun buildImportParams(
        activity: Activity,
        requestIdFpPick: Int,
        wantedDir: File?
    ): FilePicker.PickerOptions {
        // The hint shows the same extension list that filters the picker. Both are left at the
        // PickerOptions defaults when no list is available.
        val params = FilePicker.PickerOptions()
        params.title = getPickerTitle(requestIdFpPick)
        params.startDir = resolveImportDir(activity, wantedDir).absolutePath
        val exts = getUserLayerTags(activity, requestIdFpPick)
        if (exts != null) {
            params.extensions = exts
            params.hint = TextUtils2.join(exts)
        }
        return params
    }

    /**
     * Same lookup as getLayerClassFor, but keyed by request code. Any unlisted code falls back to
     * the generic class.
     */
    private fun getLayerClass(ctx: Context, requestIdFpPick: Int): Class<*>? {
        val appSpecifics: MapAppSpecifics =
            MapAppSpecificsProvider.get(ctx)
        return when (requestIdFpPick) {
            4711 -> appSpecifics.getLayerClassByName("tc.gdl")
            4700 -> appSpecifics.getLayerClassByName("tc.ozi")
            4712 -> appSpecifics.getLayerClassByName("tc.mpsfrg")
            4716 -> appSpecifics.getLayerClassByName("tc.mbtiles")
            4718 -> appSpecifics.getLayerClassByName("tc.geotiff")
            4717 -> appSpecifics.getLayerClassByName("tc.geopdf")
            4715 -> appSpecifics.getLayerClassByName("tc.grmn")
            else -> appSpecifics.getLayerClassByName("tc.gdl")
        }
    }

    private fun handleImportResult(
        activity: FragmentActivity,
        requestIdFpPick: Int,
        fr: FilePicker.PickedFile?
    ) {
        // A null pick, or a pick without a file, ends the flow silently.
        val file = fr?.file ?: return
        launchImportActivity(activity, file, requestIdFpPick)
    }

    private fun launchImportActivity(activity: FragmentActivity, file: File, requestIdFpPick: Int) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // Saving the parent folder before launching makes the next picker without an explicit
        // folder open where this file was.
        prefs.edit { putString("last_import_dir", file.parent) }

        // MBTiles goes to its own wizard, and every other code goes to
        // AddLocalRenderedMapActivity.
        val cls = when (requestIdFpPick) {
            4716 -> AddMBTilesLayerFragmentActivity::class.java
            else -> AddLocalRenderedMapActivity::class.java
        }

        val intent = Intent(activity, cls)
        val layerClass = getLayerClass(activity, requestIdFpPick)
        // The layer class name is attached only when the provider resolves one. The receiving
        // activity must cope with its absence.
        if (layerClass != null) intent.putExtra("tc_classname", layerClass.name)
        // the MBTiles wizard reads its file from "fPath"
        intent.putExtra(if (requestIdFpPick == 4716) "fPath" else "fpath", file.absolutePath)
        activity.startActivity(intent)
    }

    private fun openMapAssistant(activity: FragmentActivity, mapFormat: MapFormat) {
        val intent = Intent(activity, AddMapAssistantActivity::class.java)
        // The assistant gets the enum's numeric code, not its name.
        intent.putExtra("pickMap", mapFormat.code)
        activity.startActivity(intent)
    }

    /**
     * The small start wrappers only bind a format to its request code. Routing by Android version
     * is done in startImportFor.
     */
    private fun startGdalImport(activity: FragmentActivity) {
        startImportFor(activity, MapFormat.GDAL_GENERIC, 4711)
    }

    private fun startFilePicker(activity: Activity, importCode: Int, wantedDir: File?) {
        try {
            // Without the read permission, the import code becomes the permission request code and
            // the method returns. The flow continues in onRequestPermissionsResult once the user
            // answers.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                    importCode
                )
                return
            }

            // The app's map-files folder is passed beside the start folder in the options, as a
            // separate argument to startPicker.
            val baseDir = AppHelper.getMapFilesDir(activity)
            val pickerParams = buildImportParams(activity, importCode, wantedDir)
            // Every picker launched from here is put in file-browser mode, whatever the format.
            pickerParams.useFileBrowser = true

            launcher.startPicker(activity, importCode, pickerParams, baseDir)
        } catch (e: Exception) {
            // Failures while checking permission or opening the picker are logged and not
            // rethrown.
            AppLog.logErrorTagged(e)
        }
    }

    private fun startImportFor(
        activity: FragmentActivity,
        mapFormat: MapFormat,
        importCode: Int
    ) {
        // On API 29 and later the assistant replaces direct file picking, and importCode is used
        // only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openMapAssistant(activity, mapFormat)
            return
        }

        startFilePicker(activity, importCode, null)
    }

    private fun startGeoTiffImport(activity: FragmentActivity) {
        startImportFor(activity, MapFormat.GTIFF, 4718)
    }

    private fun startGeoPdfImport(activity: FragmentActivity) {
        startImportFor(activity, MapFormat.GEOPDF, 4717)
    }

    private fun startMapsforgeImport(activity: FragmentActivity, fileBrowser: Boolean = false) {
        when {
            // Unlike the other formats, the picker starts in the Mapsforge maps folder instead of
            // the last import folder. The picker always uses 4712, even when entered through 4714,
            // so its result matches a code that onImportResult claims.
            fileBrowser || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                startFilePicker(
                    activity,
                    4712,
                    BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(activity)
                )

            else -> openMapAssistant(activity, MapFormat.MAPSFORGE)
        }
    }

    private fun startMbtilesImport(activity: FragmentActivity) {
        // On older versions this code routes the picked file to the MBTiles wizard in
        // launchImportActivity.
        startImportFor(activity, MapFormat.MBTILES, 4716)
    }

    private fun startOziImport(activity: FragmentActivity) {
        startImportFor(activity, MapFormat.OZI, 4700)
    }
}
