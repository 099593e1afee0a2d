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
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.CompositeTrackStats
import com.miberen.mapapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScaleBarViewModel : ViewModel() {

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

    private val scope = CoroutineScope(Dispatchers.Main)

    val scaleMode = mutableStateOf(ScaleMode.None)
    val mapContentState = mutableStateOf<Track?>(null)
    val resultState = mutableStateOf<CompositeTrackStats?>(null)
    val positionState = mutableStateOf<Pair<AGeoPoint, Int>?>(null)

    var layer: TrackLayer2? = null
    private var mapContent: Track? = null
    private var result: CompositeTrackStats? = null
    private var color: Int = Color.RED

    fun refresh() {
        if (scaleMode.value != ScaleMode.None) {
            val toProcess = mapContent ?: return

            val simplifier = PathSimplifier(PathSimplifier.Metric.DistanceMetric(), TrackPoint(0.0, 0.0))

            scope.launch {
                val result = withContext(Dispatchers.Default) {
                    val points = toProcess.segments.first().points
                    val pointsSimplifed = simplifier.simplify(scaleMode.value.dp, points)

                    val trk = Track()
                    val segment = Track.TrackSegment()
                    segment.points = pointsSimplifed
                    trk.segments.add(segment)

                    layer?.apply {
                        clearAll()
                        showTrack(trk, Color.RED)
                    }

                    CompositeTrackStats(trk)
                }

                resultState.value = result
            }
        } else {
            layer?.apply {
                clearAll()
                showTrack(mapContentState.value, color)
            }
            resultState.value = result
        }
    }

    fun loadMap(ctx: Context, trackId: Long) {
        color = ContextCompat.getColor(ctx, ColorIds.trackColor)

        val db = TrackDatabase.getDatabase(ctx)
        scope.launch {
            mapContent = withContext(Dispatchers.IO) {
                db.loadTrack(trackId)
            }

            mapContent?.also {
                result = withContext(Dispatchers.Default) {
                    CompositeTrackStats(it)
                }
                resultState.value = result
            }

            var position: Pair<AGeoPoint, Int>? = null

            withContext(Dispatchers.IO) {
                mapContent?.boundingBox?.also {
                    val screenRect = ScreenHelper.getScreenRect(ctx)
                    val resources = ctx.resources
                    val largeTablet = resources.getBoolean(R.bool.has_large_screen)

                    val zl = GeoUtils.zoomLevelFor(
                        it,
                        screenRect.width(),
                        screenRect.height()
                    )
                    position = Pair<AGeoPoint, Int>(it.getCenter(), zl)
                }
            }

            mapContentState.value = mapContent
            this@ScaleBarViewModel.positionState.value = position
        }
    }
}
