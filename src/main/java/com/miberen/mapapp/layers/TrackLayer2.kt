/*
 * Draws loaded tracks as colored lines split into segments, marks start and end points with icons,
 * and selects a track when one of those points is touched. addTrack records the track ID, builds a
 * TrackSegment for each part with at least two points, and loads a TrackPointCache for the
 * segments. When loading finishes, onLoaded marks the segment drawn and refreshes the map. Until
 * then, onDraw draws the segment's style points faded. After that, it draws the points chosen for
 * the current zoom in the segment's color. Touch hit tests use the map view and the visible box
 * saved by the last draw.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.FdSegment
import app.route.FloatPoint
import app.route.TrackData
import app.route.TrackPoint
import app.util.AppLog
import app.util.PathGeometry
import app.util.TrackPointCache
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import java.util.Collections
import kotlin.math.min

/**
 * Generic layer to draw tracks
 */
class TrackLayer2(
    ctx: Context,
    trackIconStartType: WaypointIconFactory.TrackIconType,
    trackIconEndType: WaypointIconFactory.TrackIconType,
    private val defaultColor: Int,
    lineWidth: Float
) : MapLayer() {

    /**
     * Set on every onDraw. hitTest needs it to project points, so touches before the first draw
     * never hit.
     */
    private var mapView: TiledMapView? = null

    private val segments = ArrayList<TrackSegment>()

    /** Selected IDs of tracks. */
    private val selectedIds: ArrayList<Long> = ArrayList()

    /** IDs restored in restoreState(). */
    var restoredIds: LongArray? = null
        /**
         * Holds the IDs from the last restoreState. This class does not add the tracks again by
         * itself.
         */
        private set

    /** Maps IDs to colors. */
    private val colors = HashMap<Long, Int>()

    /** Pending segments to be removed - ensure restore of selections. */
    private val pending = HashSet<Long>()

    /** Track color used for the legend icon. */
    private var color = defaultColor

    /** Draw the line for the track. */
    private val linePaint: Paint = Paint().apply {
        color = defaultColor
        strokeWidth = lineWidth
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
        style = Paint.Style.STROKE
    }

    /**
     * Copies linePaint's settings once, at construction, so setLineWidth later changes only
     * linePaint. An alpha of 102 out of 255 is about 40% opacity.
     */
    private val fadedPaint = Paint(linePaint).apply {
        alpha = 102
    }

    /**
     * Mechanism to draw the track.
     */
    private val renderer = PathGeometry()

    /** Should the start point be marked with an icon? */
    private var showStart = true

    /** Should the last point be marked with an icon? */
    private var showEnd = true

    /** Maximum number of segments kept; 0 for no limit. */
    private var segmentLimit = 0

    /** Tmp var to speed up drawing. */
    private val tmpPoint = FloatPoint()

    /**
     * Filled with the visible area in drawTracks. hitTest also reads it, so touches are checked
     * against the box from the last frame.
     */
    private val viewBox = BBox84()

    /** Icon size. */
    private val iconSize = ctx.resources.getDimension(DimenRes.iconSize)

    /** Icon for the start point of the track. */
    private val startIcon: WaypointIconFactory.MapIcon

    /** Icon for the end point of the track. */
    private val endIcon: WaypointIconFactory.MapIcon

    /** If false, touch events are ignored. */
    private val enabled = true

    /** The currently selected track ID. Defaults to -1. */
    var selectedId: Long = -1L
        /**
         * Keeps the last hit's ID. Neither ACTION_UP nor removing the track resets it.
         */
        private set

    /** True while a start or end point touched on ACTION_DOWN is held. */
    private var dragging = false

    private val rect = RectF()

    private val tmpPoint2 = FloatPoint()

    /**
     * Half the width of the square around a projected point that still counts as a touch on it.
     */
    private val hitSlop = ctx.resources.getDimension(DimenRes.hitSlop)

    /**
     * Copies selectedIds in the order they were added. It returns null when empty, so saveState
     * then writes nothing.
     */
    private val selectedIdArray: LongArray?
        get() {
            if (selectedIds.isEmpty()) return null

            val ls = LongArray(selectedIds.size)
            var i = 0
            var id: Long
            for (l in selectedIds) {
                id = l
                ls[i] = id
                i++
            }
            return ls
        }

    val selectedCount: Int
        get() = selectedIds.size

    /**
     * A read-only view of the live list, so it shows later additions and removals.
     */
    val selectedIdList: List<Long>?
        get() = if (selectedIds.isNotEmpty()) Collections.unmodifiableList(selectedIds) else null

    val segmentCount: Int
        get() = segments.size

    init {
        val factory = WaypointIconFactory(ctx)
        startIcon = factory.getIcon(trackIconStartType)
            ?: factory.getIcon(WaypointIconFactory.TrackIconType.TrackStart)!!
        endIcon = factory.getIcon(trackIconEndType) ?: factory.getIcon(WaypointIconFactory.TrackIconType.TrackEnd)!!
        setSegmentLimit(200)
    }

    /**
     * The cheap geographic check runs first, so points off screen are never projected. Example: a
     * point projected to (100,100) with hitSlop 20 accepts touches with x and y from 80 to 120.
     */
    private fun hitTest(point: TrackPoint, x: Float, y: Float): Boolean {
        var projection = false
        if (viewBox.containsGeoPoint(point)) {
            val view = mapView
            if (view != null) {
                view.projectPoint(point, tmpPoint2)
                rect.set(tmpPoint2.x, tmpPoint2.y, tmpPoint2.x, tmpPoint2.y)
                rect.inset(-hitSlop, -hitSlop)
                if (rect.contains(x, y)) {
                    projection = true
                }
            }
        }
        return projection
    }

    private fun drawTracks(canvas: Canvas, mapView: TiledMapView, matrix: Matrix?) {
        if (segments.isEmpty()) return

        try {
            mapView.getVisibleBoundingBox(viewBox)
            // The visible box is refreshed and normalized before any segment is tested against it.
            viewBox.normalize()

            for (seg in segments) {
                if (!seg.visible) continue // don't draw if set to not visible

                // drawn only becomes true in onLoaded, so the cache has finished loading before it
                // is read here.
                if (seg.drawn) {
                    val data = seg.pdg ?: continue

                    val firstPoint = data.firstPoint
                    val level = mapView.zoomLevelAdjustedToESPGS3857
                    val scale = mapView.baseScale
                    // The points are chosen for the current zoom level and base scale. The
                    // returned list is what gets drawn.
                    val points = data.pickLevel(level, scale)
                    if (points.isEmpty()) continue
                    drawTrack(canvas, viewBox, mapView, points, seg.color)

                    // Icons are drawn after the line, so they sit on top of it. Each icon is drawn
                    // only when its point is inside the visible box.
                    if (firstPoint != null && viewBox.containsGeoPoint(firstPoint)) {
                        projectPoint(mapView, firstPoint, matrix, tmpPoint)
                        if (showStart) startIcon.draw(canvas, tmpPoint)
                    }

                    val lastPoint = data.lastPoint
                    if (lastPoint != null && viewBox.containsGeoPoint(lastPoint)) {
                        projectPoint(mapView, lastPoint, matrix, tmpPoint)
                        if (showEnd) endIcon.draw(canvas, tmpPoint)
                    }
                } else {
                    // Not loaded yet: draw the style's points with the faded paint, if there is a
                    // style.
                    val style = seg.style
                    if (style != null) {
                        renderer.drawSegments(canvas, mapView, viewBox, style.getFdPoints(), fadedPaint, null)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception skips the remaining segments for this frame only.
            AppLog.logErrorTagged(e)
        }
    }

    private fun drawTrack(canvas: Canvas, box: BBox84, mapView: TiledMapView, list: ArrayList<AGeoPoint>, color: Int) {
        // The shared paint's color is changed for each segment. drawOverlay sets it back to the
        // legend color.
        linePaint.color = color
        renderer.drawSegments(canvas, mapView, box, list, linePaint, null)
    }

    /**
     * Is the segment vissible?
     */
    fun isSegmentVisible(id: Long): Boolean {
        // The first segment with this ID decides the answer. The result is false when no segment
        // has the ID.
        var ret = false
        for (s in segments) {
            if (s.id == id) {
                ret = s.visible
                break
            }
        }
        return ret
    }

    /**
     * Selects a track when its start or end point is touched.
     */
    fun onTouchEvent(e: MotionEvent): Boolean {
        if (!enabled) return false
        if (segments.isEmpty()) return false

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Segments are checked in list order, the start point before the end point. The
                // first hit wins and consumes the event.
                synchronized(segments) {
                    for (segment in segments) {
                        if (!segment.drawn || !segment.visible) continue

                        var pt = segment.startPoint
                        dragging = if (pt != null) hitTest(pt, e.x, e.y) else false
                        if (dragging) {
                            selectedId = segment.id
                            return true
                        } else {
                            pt = segment.endPoint
                            dragging = if (pt != null) hitTest(pt, e.x, e.y) else false
                            if (dragging) {
                                selectedId = segment.id
                                return true
                            }
                        }
                    }
                }
            }
            // Moves are consumed only while a touched point is held.
            MotionEvent.ACTION_MOVE -> return dragging
            MotionEvent.ACTION_UP -> if (dragging) {
                dragging = false
                return true
            }
        }
        return false
    }

    /**
     * Just clear all tracks from the list.
     */
    @Synchronized
    fun clearAll() {
        // pending, restoredIds and selectedId are left as they are.
        segments.clear()
        selectedIds.clear()
        colors.clear()
    }

    /**
     * Remove tracks (represented by the segments).
     *
     * @param ids
     */
    @Synchronized
    fun removeSegments(ids: LongArray?) {
        if (ids == null || ids.isEmpty()) return

        // pending is replaced, not added to. restoreState filters out only the IDs from the last
        // call.
        pending.clear()
        var id: Long
        for (l in ids) {
            id = l
            selectedIds.remove(id)
            pending.add(id)
            colors.remove(id)
        }

        // Matches are collected first and removed afterwards, so the list is never changed while
        // it is being iterated.
        val toRemove = ArrayList<TrackSegment>()
        if (!segments.isEmpty()) {
            for (seg in segments) {
                if (pending.contains(seg.id)) {
                    toRemove.add(seg)
                }
            }
        }
        for (seg in toRemove) {
            segments.remove(seg)
        }
    }

    fun setShowEnd(showEnd: Boolean) {
        this.showEnd = showEnd
    }

    fun setShowStart(showStart: Boolean) {
        this.showStart = showStart
    }

    fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    /**
     * Set the color for the track's line.
     */
    fun setSegmentColor(id: Long, color: Int) {
        // The legend color always changes. Segments are recolored only when the ID is selected and
        // segments exist.
        this.color = color
        if (!selectedIds.contains(id) || segments.isEmpty()) return
        colors[id] = color

        for (seg in segments) {
            if (seg.id == id) seg.color = color
        }
    }

    /** Set the given segment to be (in)visible */
    fun setSegmentVisible(id: Long, visible: Boolean) {
        // Every segment of the track has the same ID, so the whole track changes.
        for (seg in segments) {
            if (seg.id == id) seg.visible = visible
        }
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        this.mapView = mapView
        drawTracks(c, mapView, matrix)
    }

    /**
     * Draws a three-line zigzag as the legend icon. Example: on a 64x64 canvas, f = 4 and d = 16,
     * so the lines run (4,60) → (16,16) → (48,48) → (60,4).
     */
    override fun drawOverlay(c: Canvas) {
        val w = c.width
        val h = c.height
        val halfW = w / 2f
        val halfH = h / 2f
        val m = min(halfW, halfH)
        val f = m / 8
        val d = min(w, h) / 4f

        linePaint.color = color
        c.drawLine(f, h - f, halfW - d, halfH - d, linePaint)
        c.drawLine(halfW - d, halfH - d, halfW + d, halfH + d, linePaint)
        c.drawLine(halfW + d, halfH + d, w - f, f, linePaint)
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        val ids = savedInstanceState.getLongArray(key)
        if (ids != null) {
            // IDs removed in the last removeSegments call are dropped. Example: ids [1,2,3] with
            // pending {2} gives [1,3]. If every ID is dropped, restoredIds keeps its old value.
            if(pending.isNotEmpty()) {
                val restoredIdList = ArrayList<Long>()
                for (id in ids) {
                    if (!pending.contains(id)) {
                        restoredIdList.add(id)
                    }
                }
                if (restoredIdList.size > 0) {
                    val ls = LongArray(restoredIdList.size)
                    for (i in ls.indices) {
                        ls[i] = restoredIdList[i]
                    }
                    restoredIds = ls
                }
                return
            }

            // just restore all ids
            restoredIds = ids
        } else {
            restoredIds = null
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        val ids = selectedIdArray
        if (ids != null) outState.putLongArray(key, ids)
    }

   /** Add a loaded track to be drawn. */
   @Synchronized
   fun addTrack(track: Track?, color: Int, trackData: TrackData? = null) {
       // Tracks that are null or have fewer than two points are ignored.
       if (track == null) return
       if (track.getPointCount() < 2) return

       // A track without track info gets ID -1. All such tracks share that ID, so only the first
       // one is added.
       val trackId = if (track.getTrackInfo() != null) track.getTrackInfo()!!.getId() else -1L

       // only add if not already added
       if (selectedIds.contains(trackId)) return

       // The ID is recorded before the segment check. A track with no segments still counts as
       // added, which blocks adding it again, but it gets no color.
       selectedIds.add(trackId)
       var tsegs = track.getSegments()
       if (tsegs.isEmpty()) return

       colors[trackId] = color

       var fdSegments: MutableList<FdSegment>? = null
       if (trackData != null) {
           fdSegments = trackData.segments
       }
       var style: FdSegment?
       var fdsz = fdSegments?.size ?: 0
       var styleIdx = 0
       for (tseg in tsegs) {
           val pts = tseg.getPoints()
           if (pts != null && pts.size > 1) {
               val seg = TrackSegment(trackId, pts, color)
               if(styleIdx < fdsz){
                   style = fdSegments?.get(styleIdx)
                   seg.style = style
               }

               // The limit counts segments across all tracks. Segments over the limit are dropped,
               // but the track ID stays selected.
               if (segmentLimit <= 0 || segments.size < segmentLimit) segments.add(seg)
           }
           styleIdx++
       }

       // The cache is rebuilt for every segment in the layer, not only the new ones. Each segment
       // is passed as the load callback.
       for (seg in segments) {
           val cache = TrackPointCache()
           cache.loadTracks(seg.points, seg)
           seg.pdg = cache
       }
   }

    /**
     * Zero or a negative value means no limit. The limit applies only to later addTrack calls.
     */
    fun setSegmentLimit(limit: Int) {
        segmentLimit = limit
    }

    fun getColor(id: Long): Int {
        val color = colors[id]
        // Tracks without a stored color report the constructor's default color.
        return color ?: defaultColor
    }

    /**
     * One drawable part of a track. It holds the track ID, its points, its color, its visibility
     * and its load state.
     */
    private inner class TrackSegment(val id: Long, val points: ArrayList<TrackPoint>, var color: Int) :
        TrackPointCache.LoadCallback {
        var drawn = false
            private set
        var pdg: TrackPointCache? = null
        /**
         * Copies of the first and last points are taken when the segment is built. Touch hit tests
         * use them.
         */
        val startPoint: TrackPoint? = if (points.isNotEmpty()) TrackPoint(points[0]) else null
        val endPoint: TrackPoint? = if (points.isNotEmpty()) TrackPoint(points[points.size - 1]) else null
        var visible = true
        var style : FdSegment? = null

        /**
         * Called when the cache has loaded. From the next frame, onDraw draws the segment in full
         * color with its icons.
         */
        override fun onLoaded(cache: TrackPointCache) {
            drawn = true
            val mv = mapView
            mv?.refresh()
       }
    }
}
