/*
 * Loads features from a Uri in the background, publishes per-geometry counts, a display name and a
 * map config as Compose state, and then either draws the features on a map overlay or stores them.
 * importFeatures has to finish first, because showFeatures and saveLayer both work on the
 * collection it keeps; until then showFeatures does nothing and saveLayer reports an error. The
 * overlay is created once, moved to the top of the map's layers, and then cleared and reused on
 * each later showFeatures call.
 */
package app.wizard

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.geo.features.FeatureCollection
import app.jpc.ui.MapConfig
import R.GeoJsonReader
import R.UriLoader
import app.resources.ResourceIdsH
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.FileUtils2
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.manager.ShapeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeatureOverlayViewModel : ViewModel() {
    val errorMessage = mutableStateOf<String?>(null)
    val layer = mutableStateOf<MapConfig?>(null)
    val hasFeatures = mutableStateOf(false)
    val layerName = mutableStateOf<String?>(null)
    /**
     * Set only after a successful import, and read by showFeatures and saveLayer.
     */
    private var featureData: FeatureCollection? = null
    val lineCount = mutableIntStateOf(0)
    val hasLines = mutableStateOf(false)
    val pointCount = mutableIntStateOf(0)
    val hasPoints = mutableStateOf(false)
    val polygonCount = mutableIntStateOf(0)
    val hasPolygons = mutableStateOf(false)
    val loading = mutableStateOf(false)
    val sourceName = mutableStateOf("")

    /**
     * Created lazily by getOrCreateOverlay and kept for the life of this ViewModel.
     */
    private var overlay: GDFeaturesOverlay? = null

    private fun getOrCreateOverlay(context: Context, mapView: TiledMapView): GDFeaturesOverlay {
        val ol = overlay
        if (ol != null) {
            // Clearing on reuse makes a second showFeatures call replace the drawn features
            // instead of adding to them.
            ol.clearFeatures()
            return ol
        }
        val newOl = GDFeaturesOverlay(context)
        mapView.moveLayerToTop(newOl)
        overlay = newOl
        return newOl
    }

    fun showFeatures(ctx: Context, mapView: TiledMapView) {
        featureData?.let {
            // A null featureData means no import has finished yet, so nothing is drawn and the map
            // is not refreshed.
            getOrCreateOverlay(ctx, mapView).addFeatures(it)
            mapView.refresh()
        }
    }

    fun saveLayer(ctx: Context): Boolean {
        loading.value = false
        val name: String = sourceName.value
        val data = featureData
        if (data == null) {
            errorMessage.value = ctx.getString(ResourceIdsH.no_match_found)
            return false
        } else {
            val store = ShapeStore.getInstance(ctx)
            // Stored under sourceName, which the import set to the file's display name or to the
            // fallback title.
            store.insertFeatureCollection(data, name)
        }
        return true
    }

    fun importFeatures(ctx: Context, uri: Uri) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val reader = GeoJsonReader(ctx)
                // Only the reading runs on the IO dispatcher; the rest of the block is back on
                // Main, so every state write happens on the main thread.
                val featureCollection = withContext(Dispatchers.IO) {
                    reader.load(ctx, uri, null, null)
                }

                // A null result only sets the message, and all earlier counts and data stay as
                // they were.
                if (featureCollection == null) {
                    errorMessage.value = "No features found."
                    return@launch
                }
                layerName.value = reader.crsName
                lineCount.intValue = featureCollection.paths.size
                hasLines.value = featureCollection.paths.isNotEmpty()
                pointCount.intValue = featureCollection.nodes.size
                hasPoints.value = featureCollection.nodes.isNotEmpty()
                polygonCount.intValue = featureCollection.polygons.size
                hasPolygons.value = featureCollection.polygons.isNotEmpty()
                // Must come after the three has-flags are written, because it is derived from
                // them. For example, 0 paths, 3 nodes and 0 polygons give hasPoints true, so
                // hasFeatures becomes true.
                updateHasFeatures()

                val config = ShapeStore.mapConfigFor(ctx, featureCollection)
                config.selected = true
                layer.value = config
                featureData = featureCollection
                val name = FileUtils2.getDisplayName(ctx, uri)
                if (name != null) {
                    sourceName.value = name
                } else {
                    sourceName.value = ctx.getString(R.string.act_title_feature_editor)
                }

            } catch (e: Exception) {
                // Any exception from reading, building the config or looking up the name ends
                // here, and featureData keeps its earlier value.
                AppLog.logError(e)
                errorMessage.value = ErrorFormatter.format(e, ctx)
            }
        }
    }

    fun updateHasFeatures() {
        // True as soon as any one geometry kind has at least one item.
        hasFeatures.value = hasLines.value || hasPoints.value || hasPolygons.value
    }
}
