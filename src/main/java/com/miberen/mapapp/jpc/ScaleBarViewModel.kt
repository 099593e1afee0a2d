/*
 * Loads a track from the database off the main thread, computes its statistics and a zoom level
 * that fits its bounding box on screen, then publishes them through Compose state. refresh either
 * simplifies the first segment with the selected mode's dp value and redraws the layer with that
 * simplified track, or, for None, redraws the original track and restores its statistics. The
 * derived state joins track, statistics and zoom into one value for the screen. refresh returns
 * early until loadMap has set the private mapContent.
 */
package com.miberen.mapapp.jpc

import android.content.Context
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import app.db.TrackDatabase
import app.route.TrackPoint
import app.util.GeoUtils
import app.util.PathSimplifier
import app.util.ScreenHelper
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.R
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.CompositeTrackStats
import com.miberen.mapapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScaleBarViewModel : ViewModel() {

    /**
     * The dp value is handed to the simplifier; describe prints it in meters, so DP2 gives "5.0m"
     * and None gives "None".
     */
    enum class ScaleMode(val dp: Float) {
        None(0f), DP1(2.5f), DP2(5f), DP3(7.5f);

        fun describe(ctx: Context): String {
            return when (this) {
                None -> "None"
                else -> {
                    "${dp}m"
                }
            }
        }
    }

    /**
     * Work launched here resumes on the main thread after each withContext, so the state writes
     * happen there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    val scaleMode = mutableStateOf(ScaleMode.None)
    val mapContentState = mutableStateOf<Track?>(null)
    val resultState = mutableStateOf<CompositeTrackStats?>(null)
    /**
     * Center of the track's bounding box paired with the zoom level that fits it; stays null until
     * loadMap finishes.
     */
    val positionState = mutableStateOf<Pair<AGeoPoint, Int>?>(null)

    var layer: TrackLayer2? = null

    // the generalize screen's view of this state (GeneralizeTrackActivity, TrackSurfaceContent)
    /** The track points and the shown (generalized) points of a [GeneralizeTrackActivity]. */
    class TrackData(val originalPoints: List<TrackPoint>, val generalizedPoints: List<TrackPoint>)

    /** The loaded track. */
    val track: State<Track?> get() = mapContentState

    /** The statistics of the shown track (point count and length). */
    val stats: State<CompositeTrackStats?> get() = resultState

    /** The track's and the shown points, with the zoom level that shows the whole track. */
    val state: State<Pair<TrackData, Int>?> = derivedStateOf {
        // Null until a track with a first segment and a zoom are both present; shown points fall
        // back to the original points when no statistics exist.
        val original = mapContentState.value?.getSegments()?.firstOrNull()?.getPoints() ?: return@derivedStateOf null
        val zoom = positionState.value?.second ?: return@derivedStateOf null
        Pair(TrackData(original, resultState.value?.points ?: original), zoom)
    }
    /**
     * mapContent is what refresh simplifies; result keeps the full track's statistics so None can
     * restore them.
     */
    private var mapContent: Track? = null
    private var result: CompositeTrackStats? = null
    /**
     * Used until loadMap reads the track color from resources.
     */
    private var color: Int = Color.RED

    fun refresh() {
        if (scaleMode.value != ScaleMode.None) {
            val toProcess = mapContent ?: return

            val simplifier = PathSimplifier(PathSimplifier.Metric.DistanceMetric(), TrackPoint(0.0, 0.0))

            scope.launch {
                val result = withContext(Dispatchers.Default) {
                    // Only the first segment is simplified, and the new track holds a single
                    // segment.
                    val points = toProcess.getSegments().first().getPoints()
                    val pointsSimplifed = simplifier.simplify(scaleMode.value.dp, points)

                    val trk = Track()
                    val segment = Track.TrackSegment()
                    segment.setPoints(pointsSimplifed)
                    trk.addSegment(segment)

                    layer?.apply {
                        clearAll()
                        addTrack(trk, Color.RED)
                    }

                    CompositeTrackStats(trk)
                }

                // Replacing the statistics makes the derived state show the simplified points.
                resultState.value = result
            }
        } else {
            layer?.apply {
                clearAll()
                addTrack(mapContentState.value, color)
            }
            // Restores the statistics computed for the full track in loadMap.
            resultState.value = result
        }
    }

    fun loadMap(ctx: Context, trackId: Long) {
        color = ContextCompat.getColor(ctx, ColorIds.trackColor)

        val db = TrackDatabase.getInstance(ctx)
        scope.launch {
            // A null track leaves the statistics and position unset.
            mapContent = withContext(Dispatchers.IO) {
                db.getTrack(trackId)
            }

            mapContent?.also {
                result = withContext(Dispatchers.Default) {
                    CompositeTrackStats(it)
                }
                resultState.value = result
            }

            var position: Pair<AGeoPoint, Int>? = null

            withContext(Dispatchers.IO) {
                mapContent?.getBoundingBox()?.also {
                    val screenRect = ScreenHelper.getScreenRect(ctx)
                    val resources = ctx.resources
                    val largeTablet = resources.getBoolean(R.bool.has_large_screen)

                    // Zoom chosen so the bounding box fits the screen's width and height.
                    val zl = GeoUtils.zoomLevelFor(
                        it,
                        screenRect.width(),
                        screenRect.height()
                    )
                    position = Pair<AGeoPoint, Int>(it.getCenter(), zl)
                }
            }

            // Track and position are set together at the end, so the derived state turns non-null
            // only after both exist.
            mapContentState.value = mapContent
            this@ScaleBarViewModel.positionState.value = position
        }
    }
}
