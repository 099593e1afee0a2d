/*
 * Copies a file the user picked from a content Uri into the app cache, uploads it as a multipart
 * form, and turns a 200 response body into shapes by writing it to a cache file (ZipCacheWriter)
 * and reading that file (ZipShapeImporter) on the IO dispatcher. The results go into Compose state
 * lists and into layersByShape, which selection, map display and final storing all read. Every
 * failure path ends in setErrorMessage, which also clears the importing flag. importFromUri has to
 * run first, because selectShape, showLayerOnMap and importSelectedShapes only act on shapes that
 * have an entry in layersByShape.
 */
package app.wizard

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import app.geo.features.FeatureCollection
import app.jpc.ui.MapConfig
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.FileUtils2
import com.miberen.mapapp.KeyDecoder
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.wizard.ShapeToImport
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.UrlTemplates
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Uploads a shape archive and holds the shapes loaded from the response.
 */
class ShapeImportViewModel2(
    app: Application
) : AndroidViewModel(app) {
    /**
     * Starts true and turns false only when a zip import completes or an error message is set.
     */
    val importing = mutableStateOf(true)

    /**
     * Both lists get the same shapes after an import; importZipStream sets hasLoadedShapes from
     * this list, while updateHasShapes reads importedShapes.
     */
    val loadedShapes = mutableStateListOf<ShapeToImport>()
    val importedShapes = mutableStateListOf<ShapeToImport>()
    val error = mutableStateOf<String?>(null)

    /**
     * Filled during ZipShapeImporter, which receives this view model; its keys are the shapes
     * added to the two lists.
     */
    internal val layersByShape = HashMap<ShapeToImport, FeatureCollection>()

    /**
     * Passed to the store only when more than one layer is imported.
     */
    val layerName = mutableStateOf("")

    val hasLoadedShapes = mutableStateOf(false)

    val busy = mutableStateOf(false)

    /**
     * Work launched here runs on Main, so state writes after each withContext block happen on the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    val selectedShape = mutableStateOf<ShapeToImport?>(null)
    val selectedLayer = mutableStateOf<FeatureCollection?>(null)
    val selectedLayerData = mutableStateOf<MapConfig?>(null)

    /**
     * Set by importFromUri and used to label the layer when an archive yields exactly one.
     */
    private var fileName: String? = null

    /**
     * OkHttp invokes these methods on its own thread, not on Main.
     */
    private inner class UploadCallback(private val ctx: Context) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            println("Upload failed: ${e.message}")
            AppLog.logError(e)
            setErrorMessage(ctx, ErrorFormatter.format(e, ctx))
        }

        override fun onResponse(call: Call, response: Response) {
            println("Response: ${response.code}")
            // Only code 200 counts as success, so other 2xx codes are reported as errors; a 200
            // with a null body does nothing and leaves importing true.
            if (response.code == 200) {
                response.body?.byteStream()?.let {
                    importZipStream(ctx, it)
                }
            } else {
                AppLog.log(response.toString())
                showResponseError(ctx, response)
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun importZipStream(ctx: Context, inputStream: InputStream) {
        val t0 = System.currentTimeMillis()

        scope.launch {
            try {
                // The response stream is first saved to a file, and that file, not the stream, is
                // what the importer reads.
                val file = withContext(Dispatchers.IO) {
                    ZipCacheWriter(ctx, inputStream)(this)
                }

                val importedShapes = withContext(Dispatchers.IO) {
                    ZipShapeImporter(file, this@ShapeImportViewModel2, ctx, t0)(this)
                }

                // For example, picking "roads.zip" that yields a single layer labels that layer
                // "roads.zip"; when there are two or more layers their labels stay unchanged.
                if (layersByShape.size == 1) {
                    fileName?.let { name ->
                        if (!name.isBlank()) {
                            layersByShape.values.firstOrNull()?.mapContext?.label = name
                        }
                    }
                }

                loadedShapes.addAll(importedShapes)
                this@ShapeImportViewModel2.importedShapes.addAll(importedShapes)

                hasLoadedShapes.value = loadedShapes.isNotEmpty()
                importing.value = false
            } catch (e: Exception) {
                AppLog.logError(e)
                setErrorMessage(ctx, ErrorFormatter.format(e, ctx))
            } catch (oom: OutOfMemoryError) {
                AppLog.logError(oom)
                setErrorMessage(ctx, ErrorFormatter.formatOutOfMemory(oom, ctx))
            }
        }
    }

    private fun showResponseError(ctx: Context, response: Response) {
        // Produces text such as "Not Found 404".
        setErrorMessage(ctx, "${response.message} ${response.code}")
    }

    private fun setErrorMessage(ctx: Context, message: String) {
        importing.value = false
        var msg = message
        // A blank message, for example from an exception with no text, is replaced by the generic
        // error string.
        if (msg.isBlank()) {
            msg = ctx.getString(StringRes.genericError)
        }
        error.value = msg
    }

    fun showLayerOnMap(ctx: Context, mapView: TiledMapView) {
        // Does nothing when no layer is selected; each call adds a new overlay above the existing
        // ones.
        selectedLayer.value?.let { layer ->
            val tileMapOverlay = GDFeaturesOverlay(ctx)
            tileMapOverlay.addFeatures(layer)
            mapView.moveLayerToTop(tileMapOverlay)
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun importSelectedShapes(ctx: Context): Boolean {
        val layers = mutableListOf<FeatureCollection>()
        // Iterates over a snapshot of importedShapes, keeping that order and skipping shapes that
        // have no layer.
        importedShapes.toList().forEach {
            layersByShape[it]?.let { fc ->
                layers += fc
            }
        }

        // A false result means there is nothing to store; true only means storing has started,
        // since it runs asynchronously.
        if (layers.isEmpty()) {
            return false
        }

        val shapeStore = ShapeStore.getInstance(ctx)
        scope.launch {
            withContext(Dispatchers.IO) {
                shapeStore.importFeatureCollections(
                    ctx, layers, if (layers.size > 1) layerName.value else null
                )
            }
        }

        return true
    }

    fun importFromUri(ctx: Context, uri: Uri) {
        scope.launch {
            try {
                AppLog.logDebug("uri: ${uri.toString()}")
                // Falls back to "shapes.zip" when the provider gives no display name.
                fileName = FileUtils2.getDisplayName(ctx, uri) ?: "shapes.zip"
                AppLog.logDebug("inputName: $fileName")
                val tmpFile = cacheFileFor(ctx, fileName!!)

                withContext(Dispatchers.IO) {
                    val resolver = ctx.contentResolver
                    // If openInputStream returns null, the cache file is left empty and is still
                    // uploaded.
                    FileOutputStream(tmpFile).use { fOut ->
                        resolver.openInputStream(uri)?.use { fIn ->
                            fIn.copyTo(fOut)
                        }
                    }
                }

                // the copied file is uploaded, the response is handled by UploadCallback
                val client = OkHttpClient()
                // The !! throws when withBase returns null, and the catch below turns that into an
                // error message.
                val url = UrlTemplates.withBase(KeyDecoder.decode("HRodBR1TWkEEFB4aWw8dGQEOHB1HFgEEWh0BFB4MBkEKGgAfEBwdJgYIBQsa", "unit"), CONVERT_BASE_PROPERTY)!!
                val mediaType = "application/octet-stream".toMediaTypeOrNull()
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", tmpFile.name, RequestBody.create(mediaType, tmpFile))
                    .build()
                val request = Request.Builder().url(url).post(requestBody).build()

                // enqueue returns at once, so this coroutine ends here and the outcome arrives
                // later in UploadCallback.
                client.newCall(request).enqueue(UploadCallback(ctx))
            } catch (e: Exception) {
                AppLog.logError(e)
                setErrorMessage(ctx, ErrorFormatter.format(e, ctx))
            }
        }
    }

    private fun cacheFileFor(ctx: Context, name: String): File {
        val base = ctx.cacheDir.canonicalFile
        // Only the last path segment is kept, and any name that resolves outside cacheDir is
        // rejected. For example, "dir/a.zip" becomes cacheDir/a.zip, while ".." resolves to
        // cacheDir's parent and throws.
        val file = File(base, File(name).name).canonicalFile
        if (file.parentFile != base) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun selectShape(ctx: Context, sti: ShapeToImport?) {
        // selectedShape changes at once, but the layer fields change only after LayerDataLoader
        // finishes. A shape with no layer entry keeps the previous layer fields.
        selectedShape.value = sti
        if (sti != null) {
            layersByShape[sti]?.let { fc ->
                scope.launch {
                    // The layer data is built on Dispatchers.Default, off the main thread.
                    val data = withContext(Dispatchers.Default, LayerDataLoader(ctx, fc))
                    data.selected = true
                    selectedLayer.value = fc
                    selectedShapeInfo.value = SelectedShapeInfo(fc)
                    selectedLayerData.value = data
                }
            }
        } else {
            // Clears all three selection fields together so the panes never show a stale layer.
            selectedLayer.value = null
            selectedLayerData.value = null
            selectedShapeInfo.value = null
        }
    }

    fun updateHasShapes() {
        // Reads importedShapes, so changes to that list show up here only after this is called.
        hasLoadedShapes.value = importedShapes.isNotEmpty()
    }

    // the names the import screen's panes use
    val shapes get() = loadedShapes
    /**
     * These aliases return the same state objects as the underlying fields, not copies.
     */
    val isLoading get() = importing
    val errorMessage get() = error
    val mapConfig get() = selectedLayerData

    /** What the selected shape holds, for the details pane. */
    val selectedShapeInfo = mutableStateOf<SelectedShapeInfo?>(null)

    class SelectedShapeInfo(private val collection: FeatureCollection) {
        // The description is recomputed on every call.
        fun toDisplayString(ctx: Context): String = collection.getDescription(ctx)
    }

    /** The import dialog shows while the shapes are stored. */
    fun dialogVisible() = busy

    companion object {
        /** System property that points the shape conversion server's URL at another host (scheme, host, port). */
        const val CONVERT_BASE_PROPERTY = "mapapp.shapes.base"
    }
}
