/*
 * Holds the Compose state for a bottom sheet that describes a tapped map feature. showFeatureInfo
 * fills the text fields and clears the rest, then looks up the stored item for the feature's set
 * on the IO dispatcher and publishes the item, its read-only flag and a formatted distance on the
 * main thread. loadSelectedFeature and toggleVisibility act on that item, so they do nothing until
 * the lookup has set selectedItem. All coroutines share one scope, which onCleared cancels after
 * removing the listener that init registered.
 */
package app.bottomsheet

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import app.util.GeoDistance
import app.util.LastKnownLocator
import app.util.UnitFormatter
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.layers.DrawnFeatureInfo
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.manager.ShapeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import R.OverlayManager
import app.geo.features.FeatureCollection

class FeatureInfoViewModel(app: Application) : AndroidViewModel(app), OverlayManager.Listener {

    val title: MutableState<String?> = mutableStateOf("")
    val subtitle: MutableState<String?> = mutableStateOf(null)
    val distance: MutableState<String?> = mutableStateOf(null)
    val featureInfo: MutableState<DrawnFeatureInfo?> = mutableStateOf(null)
    val checked: MutableState<Boolean?> = mutableStateOf(false)
    val selectedItem: MutableState<TimedLocationItem?> = mutableStateOf(null)

    private val manager = ShapeStore.getInstance(app.applicationContext)

    // Loaded features together with the id of the drawn feature
    val result: MutableState<Pair<FeatureCollection, Long>?> = mutableStateOf(null)

    /**
     * Main dispatcher so every state write after withContext happens on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val locationHelper = GeoDistance()
    private var overlay: GDFeaturesOverlay? = null

    init {
        OverlayManager
            .getInstance(getApplication<Application>().applicationContext)
            .addListener(this)
    }

    fun setOverlay(overlay: GDFeaturesOverlay?) {
        this.overlay = overlay
    }

    fun loadSelectedFeature(ctx: Context) {
        // Without feature info the result is paired with -1.
        val fid = featureInfo.value?.id ?: -1L
        // Returns before launching anything if the item lookup has not finished or found nothing.
        val item = selectedItem.value ?: return

        scope.launch {
            val srcCoords = withContext(Dispatchers.IO) { manager.loadFeatures(ctx, item.id) }

            // A null load leaves the previous result in place.
            if (srcCoords != null) {
                result.value = Pair(srcCoords, fid)
            }
        }
    }

    fun toggleVisibility() {
        selectedItem.value?.let { tItem ->
            scope.launch {
                // The flag is flipped before it is persisted, and checked is updated only after
                // the write returns.
                tItem.setReadOnly(!tItem.isReadOnly())
                withContext(Dispatchers.IO) {
                    manager.updatePinned(tItem)
                }
                checked.value = tItem.isReadOnly()
            }
        }
    }

    fun showFeatureInfo(ctx: Context, featureInfo: DrawnFeatureInfo) {
        title.value = featureInfo.getSubtitle(ctx)
        subtitle.value = featureInfo.getTitle(ctx)
        this.featureInfo.value = featureInfo
        // Clears the previous feature's item, toggle and distance so they are not shown while the
        // new lookup runs.
        selectedItem.value = null
        checked.value = false
        distance.value = null

        val fsId = featureInfo.featureSetId
        // A set id of -1 leaves the sheet with only title and subtitle.
        if (fsId == -1L) {
            return
        }

        scope.launch {
            // Load the item data off the main thread
            val item = withContext(Dispatchers.IO) {
                val rows = manager.findItems(longArrayOf(fsId))
                // Only the first matching row is used.
                rows.firstOrNull()
            }

            if (item != null) {
                selectedItem.value = item
                checked.value = item.isReadOnly()

                // Calculate distance if location is available
                item.location?.let { loc ->
                    LastKnownLocator.getLastKnownLocation(ctx)?.let { myLoc ->
                        val dist = locationHelper.locationDistance(loc, myLoc)
                        distance.value = UnitFormatter.formatDistance(dist, null).formatWithValue(ctx)
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Unregister from global manager
        OverlayManager
            .getInstance(getApplication<Application>().applicationContext)
            .removeListener(this)

        // Clean up active resources
        scope.cancel()
        // Acts on the overlay most recently passed to setOverlay, if any.
        overlay?.clearSelection()
    }
}
