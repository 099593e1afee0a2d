/*
 * Draws the track being recorded onto the map, using locations fed in live plus points loaded from
 * the track database. New fixes go into trackPoints, and past 100 they are handed to a
 * TrackPointCache, whose onLoaded callback installs the cache as pointGroup and trims trackPoints
 * to its last point so the live line joins it. onDraw paints the live list, then the cached track,
 * then the icon at lastPoint, and after a pause the recorded segments through segmentOverlay.
 * trackPoints and pointGroup are shared with a background loader and guarded by synchronized
 * blocks on those objects.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.db.TrackDatabase
import app.route.FloatPoint
import app.util.AppLog
import app.util.GeoUtils
import app.util.TrackPointCache
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Orientation
import kotlin.math.min

/**
 * The live track overlay. Gets collected track data (locations) and draw them
 * to the map.
 */
class LiveTrackOverlay(ctx: Context, trackColor: Int, trackLineWidth: Float, trackIconStart: WaypointIconFactory.TrackIconType) : LocationLayer(ctx), TrackPointCache.LoadCallback {

    /**
     * Created on first use, which happens either in the background fetch or when the track is
     * paused.
     */
    private val segmentOverlay: TrackLayer2 by lazy {
        TrackLayer2(appContext, WaypointIconFactory.TrackIconType.TrackSegmentStart, WaypointIconFactory.TrackIconType.TrackSegmentEnd, trackColor, trackLineWidth)
    }

    private val trackPoints = ArrayList<AGeoPoint>()
    private val segmentClipper = GeoUtils()
    /**
     * Stays null until a cache load reports back through onLoaded, and is cleared again on pause.
     */
    private var pointGroup: TrackPointCache? = null
    private var paused = false
    private var showStartIcon = true
    private val paint: Paint
    private var lastPoint: AGeoPoint? = null
    private var trackIcon: WaypointIconFactory.MapIcon? = null
    /**
     * Projection buffers reused on every draw rather than allocated per segment; endPoint also
     * serves as the icon position.
     */
    private val startPoint = FloatPoint()
    private val endPoint = FloatPoint()
    private val viewBox = BBox84()

    init {
        val res = ctx.resources
        paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = trackColor
            strokeWidth = trackLineWidth
            strokeCap = Paint.Cap.ROUND
        }
        val wif = WaypointIconFactory(ctx)
        trackIcon = wif.getIcon(trackIconStart)
    }

    private fun drawCachedTrack(canvas: Canvas, mapView: TiledMapView, viewBox: BBox84, maxDPUToShow: Int) {
        val pg = pointGroup
        // Nothing is drawn until the cache has finished loading and knows its bounds, and then
        // only when those bounds overlap the visible box.
        if (pg != null && pg.finished && pg.bounds != null) {
            val pgbb = pg.bounds!!
            if (viewBox.intersects(pgbb)) {
                // Locks the cache before the chosen level, the same object onLoaded locks before
                // swapping pointGroup.
                synchronized(pg) {
                    val pl = pg.pickLevel(maxDPUToShow, mapView.getBaseScale())
                    synchronized(pl) {
                        // Draw the track
                        drawPolyline(canvas, mapView, viewBox, pl)
                    }
                }
            }
        }
    }

    private fun drawTrackPoints(canvas: Canvas, mapView: TiledMapView, viewBox: BBox84) {
        synchronized(trackPoints) {
            drawPolyline(canvas, mapView, viewBox, trackPoints)
        }
    }

    private fun drawPolyline(canvas: Canvas, mapView: TiledMapView, viewBox: BBox84, track: ArrayList<AGeoPoint>) {
        synchronized(track) {

            val trackPointCount = track.size
            // A single point has no segment to draw.
            if (trackPointCount < 2) return

            var lastP = track.first()
            mapView.projectPoint(lastP, startPoint)
            var ins = true
            for (i in 1 until trackPointCount) {
                val p = track[i]

                // Segments that do not touch the visible box are skipped without projecting, which
                // marks the chain as broken.
                if (segmentClipper.segmentIntersectsBBox(lastP, p, viewBox)) {
                    /* a previous segment was outside the bounding box:
                     * re-project the start point.
                    */
                    if (!ins) {
                        mapView.projectPoint(lastP, startPoint)
                    }

                    mapView.projectPoint(p, endPoint)
                    canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
                    // The end of this segment becomes the start of the next, so each point is
                    // projected only once while segments stay visible.
                    startPoint.setFrom(endPoint)

                } else {
                    ins = false
                }

                lastP = p
            }
        }
    }

    private fun flushPointGroup() {
        // The pending live points are handed to a cache built on the current pointGroup, and the
        // result comes back through onLoaded.
        TrackPointCache(pointGroup, true).loadPoints(trackPoints, this)
    }

    fun fetchTrackDataAsync() {
        AppLog.logDebug("LiveTrackOverlay2#fetchTrackdataAsynchron")
        // Live fixes are ignored while the load runs, and the finally block turns them back on
        // even when the database throws.
        active = false

        val fetchThread = object : Thread() {
            override fun run() {
                try {
                    val db = TrackDatabase.getOrCreate(appContext)

                    var points: ArrayList<AGeoPoint>? = null

                    // check if the recorded track exists
                    val track = db.getRecordedTrackSummary()
                    if (track != null) {
                        // The recorded segments go to the segment layer, and only points with an
                        // id greater than the highest segment stop are loaded as the live
                        // remainder.
                        segmentOverlay.addTrack(track, paint.color)

                        val maxID = db.getMaxSegmentStopId(64558L)
                        AppLog.logDebug("tp seg max id: $maxID")
                        points = db.queryGeoPoints("track_id=? AND _id>?", arrayOf("64558", "$maxID"), null)
                    } else {
                        // Without a recorded summary, all ordered points of the track are
                        // converted to geo points instead.
                        points = db.getPointsOrdered(64558L, null)?.mapTo(ArrayList()) { it.getGeoPoint() }
                    }

                    if (points != null) {
                        TrackPointCache().loadPoints(points, this@LiveTrackOverlay)
                        // lastPoint is taken from the load only when it has at least two points.
                        if (points.size > 1) {
                            lastPoint = points.last()
                        }
                    }
                } finally {
                    active = true
                }
            }
        }
        fetchThread.start()
    }

    /**
     * Set the current track points as a list of AGeoPoints.
     */
    fun setTrackPoints(trackPoints: List<AGeoPoint>) {
        this.trackPoints.clear()
        this.trackPoints.addAll(trackPoints)
        // Throws on an empty list, because last() needs at least one element.
        lastPoint = trackPoints.last()
    }

    /**
     * Show or hide the start icon.
     */
    fun setShowStartIcon(show: Boolean) {
        showStartIcon = show
    }

    /**
     * Call this when the track was paused.
     */
    fun onTrackPaused() {
        AppLog.logDebug("LiveTRackOverlay2#updateForTrackPaused")

        val db = TrackDatabase.getOrCreate(appContext)
        val track = db.getRecordedTrackSummary()
        // Only a track that already has segments switches to paused mode; otherwise the live state
        // is kept.
        if (track != null && track.hasSegments()) {
            segmentOverlay.addTrack(track, paint.color)

            paused = true

            // clear the track point list
            trackPoints.clear()
            lastPoint = null

            pointGroup = null
        }
    }

    override fun onLoaded(pdg: TrackPointCache) {
        synchronized(trackPoints) {
            trackPoints.clear()
            // just regard 1st level
            val pl = pdg.pickLevel(0, 1f)
            if (pl.isNotEmpty()) {
                trackPoints.add(0, pl.last())
            }
        }
        pointGroup?.let {
            // The swap holds the old group's lock, so a drawCachedTrack already inside it finishes
            // on the old data.
            synchronized(it) { pointGroup = pdg }
        } ?: run {
            pointGroup = pdg
        }
    }

    /**
     * Draw the live and cached track and, when paused, the track segments.
     */
    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, receiver: Matrix?) {
        val start = System.currentTimeMillis()
        mapView.getVisibleBoundingBox(viewBox)
        drawTrackPoints(c, mapView, viewBox)
        // The live points are drawn before the cached track, so the cached line is painted over
        // them where the two overlap.
        drawCachedTrack(c, mapView, viewBox, mapView.getZoomLevelAdjustedToESPGS3857())
        if (visible) {
            lastPoint?.let { glp ->
                if (viewBox.containsGeoPoint(glp)) {
                    mapView.projectPoint(glp, endPoint)
                    // The icon needs the layer to be visible, lastPoint to lie in view and
                    // showStartIcon to be set.
                    if (showStartIcon) this.trackIcon?.draw(c, endPoint.x, endPoint.y)
                }
            }
        }
        if (paused) segmentOverlay.onDraw(c, mapView, drawTarget, receiver)
    }

    override fun drawOverlay(c: Canvas) {

        val w = c.width
        val h = c.height
        val cx = w / 2f
        val cy = h / 2f

        // Draws a three-stroke zigzag across the canvas; for a 100 by 60 canvas, xOffset is 3.75
        // and l is 15, giving lines (3.75,56.25) to (35,15), (35,15) to (65,45), and (65,45) to
        // (96.25,3.75).
        val xOffset = min(cx, cy) / 8f
        val l = min(w, h) / 4f

        c.drawLine(xOffset, h - xOffset, cx - l, cy - l, paint)
        c.drawLine(cx - l, cy - l, cx + l, cy + l, paint)
        c.drawLine(cx + l, cy + l, w - xOffset, xOffset, paint)
    }

    override fun updateLocation(loc: Location, orientation: Orientation?, isValid: Boolean) {
        // Fixes are taken only when marked valid and no background fetch is running; the first
        // accepted one also sets lastPoint.
        if (active && isValid) {
            val p = AGeoPoint(loc.latitude, loc.longitude)
            if (lastPoint == null) lastPoint = p
            trackPoints.add(p)
            // At 101 live points the list is flushed into the cache, and onLoaded then shrinks it
            // back to one point.
            if (trackPoints.size > 100) {
                flushPointGroup()
            }
        }
    }

    override fun setZoom(zoom: Int) { paint.color = zoom }

    override fun setRotation(r: Float) { paint.strokeWidth = r }

    companion object
}
