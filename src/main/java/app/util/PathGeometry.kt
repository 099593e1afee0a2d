/*
 * Handles screen-space geometry for map routes: it projects GeoPoint lists through TiledMapView,
 * draws them as lines or as one Path, hit-tests a touch against them, and measures, interpolates
 * and intersects FloatPoint polylines. drawSegments, drawPolyline and isNearPolyline share one
 * walk. Each segment is first tested against the map bounding box by a GeoUtils clipper, only
 * visible segments are projected, and the last projected end is carried forward as the next start.
 * Scratch points, the Path and the sort comparator are instance fields reused across calls, so an
 * instance suits one caller at a time. bearingBetween and offsetPoint measure angles in degrees
 * from +x toward +y.
 */
package app.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import app.route.FloatPoint
import app.route.GeoPoint
import app.route.containsPoint
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.BBox84
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class PathGeometry {

    private val scratch = FloatPoint()
    /**
     * Created on the first sort and then reused, and each sortByDistance call overwrites its
     * refPoint.
     */
    private val comparator by lazy { createComparator() }
    /**
     * Receives each projected segment end in drawSegments and drawPolyline before it is copied
     * into screenStart.
     */
    private val tmp = FloatPoint()

    private val clipper = GeoUtils()
    /**
     * Screen position of the current segment start during drawSegments and drawPolyline.
     */
    private val screenStart = FloatPoint()
    /**
     * isNearPolyline keeps its own start/end scratch pair here, apart from screenStart and tmp.
     */
    private val screenPoint = FloatPoint()
    private val projected = FloatPoint()

    fun containsPoint(rect: RectF, p: FloatPoint): Boolean = isInsideRect(rect, p.x, p.y)

    /**
     * Tests whether the axis-aligned bounding boxes of segments A-B and C-D overlap, and touching
     * edges count. Example: (0,0)-(2,2) against (2,2)-(3,5) overlaps only at x = 2, y = 2 and
     * returns true.
     */
    fun boundsOverlap(
        segAX: Float,
        segAY: Float,
        segBX: Float,
        segBY: Float,
        segCX: Float,
        segCY: Float,
        segDX: Float,
        segDY: Float
    ): Boolean {
        val aMinX = min(segAX, segBX)
        val aMaxX = max(segAX, segBX)
        val aMinY = min(segAY, segBY)
        val aMaxY = max(segAY, segBY)

        val bMinX = min(segCX, segDX)
        val bMaxX = max(segCX, segDX)
        val bMinY = min(segCY, segDY)
        val bMaxY = max(segCY, segDY)

        val overlapMinX = max(aMinX, bMinX)
        val overlapMaxX = min(aMaxX, bMaxX)
        val overlapMinY = max(aMinY, bMinY)
        val overlapMaxY = min(aMaxY, bMaxY)

        return overlapMinX <= overlapMaxX && overlapMinY <= overlapMaxY
    }

    /**
     * Sorts in place, nearest to refPoint first, and leaves null or shorter-than-two arrays
     * untouched. The shared comparator's refPoint is set before sorting, so calls on one instance
     * must not overlap.
     */
    fun sortByDistance(points: Array<FloatPoint>?, refPoint: FloatPoint) {
        if (points == null || points.size < 2) return

        comparator.refPoint.setFrom(refPoint)
        Arrays.sort(points, comparator)
    }

    /**
     * Draws a plus sign of half-length scale, centred on p and rotated by angle degrees. save and
     * restore keep the translate and rotate from carrying over into later drawing on the canvas.
     */
    fun drawcross(
        canvas: Canvas,
        p: FloatPoint,
        scale: Float,
        angle: Float,
        paint: Paint
    ) {
        canvas.save()
        canvas.translate(p.x, p.y)
        canvas.rotate(angle)
        canvas.drawLine(0f, -scale, 0f, scale, paint)
        canvas.drawLine(-scale, 0f, scale, 0f, paint)
        canvas.restore()
    }

    /**
     * Draws each visible segment as its own drawLine. When paintTrack is given it is drawn first,
     * so paint lies on top.
     */
    fun drawSegments(
        c: Canvas,
        mapView: TiledMapView,
        bbox: BBox84,
        rPoints: List<GeoPoint>,
        paint: Paint,
        paintTrack: Paint?,
    ) {
        val len = rPoints.size
        if (len < 2) return

        var prevPoint = rPoints[0]
        mapView.projectPoint(prevPoint, screenStart)

        // once a segment has been skipped, the start of every later visible segment is projected again
        var lastVisible = true

        for (i in 1 until len) {
            val point = rPoints[i]

            // Visibility is decided on geographic coordinates before any projection, so segments
            // outside bbox are never projected.
            val segmentVisible = clipper.segmentIntersectsBBox(prevPoint, point, bbox)
            if (segmentVisible) {
                if (!lastVisible) {
                    mapView.projectPoint(prevPoint, screenStart)
                }

                mapView.projectPoint(point, tmp)

                paintTrack?.let { paintPath ->
                    c.drawLine(screenStart.x, screenStart.y, tmp.x, tmp.y, paintPath)
                }
                c.drawLine(screenStart.x, screenStart.y, tmp.x, tmp.y, paint)

                // The projected end becomes the next start, so while segments stay visible each
                // point is projected once.
                screenStart.setFrom(tmp)
            } else {
                lastVisible = false
            }

            prevPoint = point
        }
    }


    /**
     * Builds one Path through the visible segments and strokes it, first with paintTrack when
     * given, then with paint.
     */
    fun drawPolyline(
        c: Canvas,
        mapView: TiledMapView,
        mapViewBBox: BBox84,
        rPoints: List<GeoPoint>,
        paint: Paint,
        paintTrack: Paint? = null
    ) {
        val len = rPoints.size
        if (len < 2) return

        // The Path is a shared lazy field, so it is cleared before being reused.
        path.reset()

        var prevPoint = rPoints[0]
        mapView.projectPoint(prevPoint, screenStart)
        // The path always opens at the first point, even when the first segment is not visible.
        path.moveTo(screenStart)

        // once a segment has been skipped, every later visible segment starts a new sub path
        var lastVisible = true

        for (i in 1 until len) {
            val point = rPoints[i]

            val segmentVisible = clipper.segmentIntersectsBBox(prevPoint, point, mapViewBBox)

            if (segmentVisible) {
                if (!lastVisible) {
                    mapView.projectPoint(prevPoint, screenStart)
                    path.moveTo(screenStart)
                }
                mapView.projectPoint(point, tmp)
                path.lineTo(tmp.x, tmp.y)
                screenStart.setFrom(tmp)
            } else {
                lastVisible = false
            }

            prevPoint = point
        }

        paintTrack?.let { trackPaint ->
            c.drawPath(path, trackPaint)
        }
        c.drawPath(path, paint)
    }

    /**
     * Returns an angle in degrees from the +x axis toward +y, ranging from -180 to 180. Example:
     * (0,0) to (0,1) gives 90.
     */
    fun bearingBetween(p0: FloatPoint, p1: FloatPoint): Double = bearingDeg(p0.x, p0.y, p1.x, p1.y)

    fun distanceDoubles(x0: Double, y0: Double, x1: Double, y1: Double): Double {
        val dx = abs(x0 - x1)
        val dy = abs(y0 - y1)
        return sqrt(dx * dx + dy * dy)
    }

    fun distanceFloats(x0: Float, y0: Float, x1: Float, y1: Float): Double {
        val dx = abs(x0 - x1).toDouble()
        val dy = abs(y0 - y1).toDouble()
        return sqrt(dx * dx + dy * dy)
    }

    fun distanceBetween(p0: FloatPoint, p1: FloatPoint): Double = distanceFloats(p0.x, p0.y, p1.x, p1.y)

    /**
     * Intersects line start0-end0 with line start1-end1, where uA and uB are the crossing's
     * fractional positions along each. Parallel or collinear lines give false. When infiniteLines
     * is false, both fractions must lie in 0..1. The crossing is written into
     * intersectionPointReuse only when true is returned. Example: (0,0)-(2,2) against (0,2)-(2,0)
     * gives uA = uB = 0.5 and the point (1,1).
     */
    fun intersect(
        start0: FloatPoint,
        end0: FloatPoint,
        start1: FloatPoint,
        end1: FloatPoint,
        infiniteLines: Boolean,
        intersectionPointReuse: FloatPoint
    ): Boolean {
        val denom = ((end1.y - start1.y) * (end0.x - start0.x)) - ((end1.x - start1.x) * (end0.y - start0.y))
        if (denom == 0f) return false

        val a = ((end1.x - start1.x) * (start0.y - start1.y)) - ((end1.y - start1.y) * (start0.x - start1.x))
        val b = ((end0.x - start0.x) * (start0.y - start1.y)) - ((end0.y - start0.y) * (start0.x - start1.x))

        val uA = a / denom
        val uB = b / denom

        if (!infiniteLines && !(uA in 0.0 .. 1.0 && uB in 0.0 .. 1.0)) return false

        intersectionPointReuse.x = start0.x + (end0.x - start0.x) * uA
        intersectionPointReuse.y = start0.y + (end0.y - start0.y) * uA

        return true
    }

    /**
     * Sums the straight Euclidean segment lengths, and null or fewer than two points give 0.
     */
    fun polylineLength(pts: Array<FloatPoint>?): Double {
        if (pts == null || pts.size < 2) return 0.0

        var prevPt = pts[0]
        var sum = 0.0
        for (i in 1 until pts.size) {
            val curPt = pts[i]
            val dist = distanceBetween(prevPt, curPt)
            sum += dist
            prevPt = curPt
        }
        return sum
    }

    /**
     * The angle counts from the +y axis toward +x, so 0 gives (0, radius) and 90 gives (radius,
     * 0), unlike offsetPoint, which starts from +x.
     */
    fun polarToPoint(angle: Float, radius: Float, point: PointF) {
        // degrees to radians
        val rad = angle * 0.017453292519943295
        point.x = sin(rad).toFloat() * radius
        point.y = cos(rad).toFloat() * radius
    }

    /**
     * frac is not clamped. 0 gives the first point, 1 the second and 0.5 the midpoint, while
     * values outside 0..1 extrapolate along the line.
     */
    fun lerp(x0: Float, y0: Float, x1: Float, y1: Float, frac: Float, reuse: FloatPoint): FloatPoint {
        reuse.setXY(x0 + (x1 - x0) * frac, y0 + (y1 - y0) * frac)
        return reuse
    }

    fun lerpPoints(p0: FloatPoint, p1: FloatPoint, frac: Float, reuse: FloatPoint): FloatPoint =
        lerp(p0.x, p0.y, p1.x, p1.y, frac, reuse)

    /**
     * Writes into reuse the point lying distance along the polyline. Null or single-point arrays
     * leave reuse unchanged. A distance of 0, or one at least the total length, only sets
     * reuse.point to the first or last point and leaves index and bearing as they were.
     */
    fun pointAtDistance(
        pts: Array<FloatPoint>?,
        distance: Float,
        reuse: PathLocation
    ) {
        if (pts == null || pts.size < 2) return

        val polyLen = polylineLength(pts)
        if (distance == 0f) {
            reuse.point.setFrom(pts[0])
            return
        } else if (distance >= polyLen) {
            reuse.point.setFrom(pts[pts.size - 1])
            return
        }

        // Walks segments until the running length reaches distance. At that point i indexes the
        // end of the segment holding the target, and segLen is that segment's length.
        var dist = 0.0
        var segLen = 0.0
        var i = 1

        while (i < pts.size) {
            segLen = distanceBetween(pts[i - 1], pts[i])
            dist += segLen
            if (dist >= distance) {
                break
            }
            i++
        }

        if (i > pts.size - 1) {
            i = pts.size - 1
        }
        // This is the offset into the found segment. Example: for points (0,0), (3,4), (3,10) and
        // distance 7, the lengths are 5 and 6. The loop stops at i = 2 with dist 11, so distAlong
        // = 7 - 5 = 2 and bearing is 90, giving (3,6).
        val distAlong = distance - (dist - segLen)

        val idx = i - 1
        val startPt = pts[idx]
        val bearing = bearingBetween(startPt, pts[i])

        reuse.index = idx
        reuse.bearing = bearing
        // Steps from the segment start along its bearing instead of interpolating. This lands on
        // the segment because bearingBetween and offsetPoint share one angle convention.
        offsetPoint(startPt, bearing, distAlong, reuse.point)
    }

    /**
     * Compares the slopes of a-b and b-c by cross-multiplying, so vertical lines need no division,
     * and the test is exact Float equality. Example: (0,0), (1,1), (2,2) gives 1 == 1.
     */
    fun areCollinear(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Boolean {
        val dy01 = by - ay
        val dx21 = cx - bx
        val dy12 = cy - by
        val dx10 = bx - ax
        val d = dy01 * dx21
        val e = dy12 * dx10

        return d == e

    }

    /**
     * Returns true as soon as a visible segment passes within tolerance, in projected screen
     * units, of (x, y). Null or fewer than two points give false.
     */
    fun isNearPolyline(
        mapView: TiledMapView,
        bbox: BBox84,
        points: java.util.ArrayList<GeoPoint>?,
        x: Float,
        y: Float,
        tolerance: Float
    ): Boolean {
        if (points == null) return false

        val len = points.size
        if (len < 2) return false

        var prevPoint = points[0]
        mapView.projectPoint(prevPoint, screenPoint)

        // This flag is only ever cleared, so after the first skipped segment every later visible
        // segment reprojects its start.
        var lastVisible = true

        for (i in 1 until len) {
            val point = points[i]

            val segmentVisible = clipper.segmentIntersectsBBox(prevPoint, point, bbox)

            if (segmentVisible) {
                if (!lastVisible) {
                mapView.projectPoint(prevPoint, screenPoint)
                }
                mapView.projectPoint(point, projected)
                // Measures to the segment rather than the infinite line, so a touch beyond an end
                // is measured to that end.
                val d = distanceToSegment(screenPoint.x, screenPoint.y, projected.x, projected.y, x, y)
                if (d <= tolerance) {
                    return true
                }

                screenPoint.setFrom(projected)
            } else {
                lastVisible = false
            }

            prevPoint = point
        }
        return false
    }

    /**
     * Returns true when both ends lie inside rect or the segment crosses any of the four edges,
     * tested in the order top, right, bottom, left.
     */
    fun segmentIntersectsRect(
        p0: FloatPoint,
        p1: FloatPoint,
        rect: RectF
    ): Boolean {
        if (rect.containsPoint(p0) && rect.containsPoint(p1)) {
            return true
        }

        val tl = FloatPoint(rect.left, rect.top)
        val br = FloatPoint(rect.right, rect.bottom)

        if (segmentsIntersect(p0.x, p0.y, p1.x, p1.y, tl.x, tl.y, br.x, tl.y)) return true
        if (segmentsIntersect(p0.x, p0.y, p1.x, p1.y, br.x, tl.y, br.x, br.y)) return true
        if (segmentsIntersect(p0.x, p0.y, p1.x, p1.y, br.x, br.y, tl.x, br.y)) return true
        if (segmentsIntersect(p0.x, p0.y, p1.x, p1.y, tl.x, br.y, tl.x, tl.y)) return true

        return false
    }

    /**
     * t is the crossing's fraction along a-b and u its fraction along c-d, and the segments meet
     * when both lie in 0..1, ends included. Example: (0,0)-(2,2) and (0,2)-(2,0) give t = u = 0.5.
     */
    fun segmentsIntersect(
        ax: Float,
        ay: Float,
        bx: Float,
        by: Float,
        cx: Float,
        cy: Float,
        dx: Float,
        dy: Float
    ): Boolean {
        val denom = (dy - cy) * (bx - ax) - (dx - cx) * (by - ay)
        // Parallel segments meet only when c and d both lie on the line through a and b and their
        // bounding boxes overlap.
        if (denom == 0f) {
            return if (areCollinear(ax, ay, bx, by, cx, cy) && areCollinear(ax, ay, bx, by, dx, dy)) {
                boundsOverlap(ax, ay, bx, by, cx, cy, dx, dy)
            } else {
                false
            }
        }

        val tNumerator = (dx - cx) * (ay - cy) - (dy - cy) * (ax - cx)
        val uNumerator = (bx - ax) * (ay - cy) - (by - ay) * (ax - cx)
        val t = tNumerator / denom
        val u = uNumerator / denom

        return t in 0f .. 1f && u in 0f .. 1f
    }

    private fun bearingDeg(x0: Float, y0: Float, x1: Float, y1: Float): Double =
        atan2((y1 - y0).toDouble(), (x1 - x0).toDouble()) * (180 / PI)

    /**
     * Inclusive on all four edges, and a rectangle with zero or negative width or height contains
     * nothing.
     */
    private fun isInsideRect(rectangle: RectF, x: Float, y: Float): Boolean =
        rectangle.left < rectangle.right && rectangle.top < rectangle.bottom && x >= rectangle.left
                && x <= rectangle.right && y >= rectangle.top && y <= rectangle.bottom

    // orders points by their squared distance to refPoint
    private class DistanceComparator: Comparator<FloatPoint> {
        val refPoint = FloatPoint()

        /**
         * Squared distances keep the same order as true distances without needing a square root.
         */
        override fun compare(lhs: FloatPoint, rhs: FloatPoint): Int {
            val aX = abs(lhs.x - refPoint.x)
            val aY = abs(lhs.y - refPoint.y)
            val p0DirDist = aX * aX + aY * aY

            val p1X = abs(rhs.x - refPoint.x)
            val p1Y = abs(rhs.y - refPoint.y)
            val p1DirDist = p1X * p1X + p1Y * p1Y

            return p0DirDist.compareTo(p1DirDist)
        }
    }

    private fun createComparator(): DistanceComparator = DistanceComparator()

    /**
     * Result holder for pointAtDistance: the index of the segment's start point, the point found,
     * and the segment's bearing in degrees.
     */
    class PathLocation {
        var index: Int = 0
        var point: FloatPoint = FloatPoint()
        var bearing: Double = 0.0
    }

    // distance from (px, py) to the segment a-b
    private fun distanceToSegment(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Double {
        val dX = bx - ax
        val dY = by - ay

        // t is P's projection onto A-B as a fraction of its length, clamped so the nearest point
        // stays on the segment. Example: A (0,0), B (10,0) and P (15,3) give t = 1.5, clamped to
        // 1, so the distance is to (10,0), about 5.83.
        var t = ((px - ax) * dX + (py - ay) * dY) / (dX * dX + dY * dY)
        t = t.coerceIn(0f, 1f)

        val closedX = ax + t * dX
        val closedY = ay + t * dY

        val dx = px - closedX
        val dy = py - closedY
        return sqrt((dx * dx + dy * dy).toDouble())
    }

    /**
     * Created on the first drawPolyline call and reset at the start of each one.
     */
    private val path: Path by lazy { createPath() }

    private fun createPath(): Path = Path()

    companion object {
        private val idCounter = AtomicInteger(1)

        // Delegates to View.generateViewId, which returns an id for View.setId that does not clash
        // with build-time resource ids.
        fun newViewId(): Int = View.generateViewId()

        // Writes into reuse the point distance units from p at angleDeg, measured from +x toward
        // +y, so 0 moves along +x and 90 along +y.
        fun offsetPoint(p: FloatPoint, angleDeg: Double, distance: Double, reuse: FloatPoint) {
            // degrees to radians
            val angleRad = angleDeg * 0.017453292519943295
            reuse.x = (p.x + distance * cos(angleRad)).toFloat()
            reuse.y = (p.y + distance * sin(angleRad)).toFloat()
        }
    }

}
