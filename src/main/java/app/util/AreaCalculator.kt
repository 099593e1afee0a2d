package app.util

import app.route.DoublePoint
import app.route.GeoPoint
import kotlin.math.abs
import kotlin.math.max

/**
 * Calculates area and perimeter for a polygon defined by GeoPoints (lon/lat).
 *
 * Approach:
 * 1. Determine the most common UTM zone among all points.
 * 2. Project all points using that UTM zone.
 * 3. Compute area using the Shoelace formula.
 * 4. Compute perimeter using geodesic distances directly from GeoPoints.
 */
class AreaCalculator {
    private val geodesy = GeodesicCalculator.VincentyGeodesic()

    /**
     * Computes area (m²) using the Shoelace formula on UTM coordinates.
     */
    fun computeArea(points: ArrayList<GeoPoint>): Double {
        // Fewer than three points enclose no area, so empty, one- and two-point lists all return 0
        // before any projection.
        if (points.isEmpty() || points.size < 3) {
            return 0.0
        }

        val utmCoords = projectToDominantZone(points)
        return shoelaceArea(utmCoords)
    }

    /**
     * Computes the perimeter (m) by summing geodesic distances between points.
     */
    fun computePerimeter(points: ArrayList<GeoPoint>): Double {
        val size = points.size
        // first() throws NoSuchElementException on an empty list, so at least one point is
        // required.
        var previous = points.first()
        var perimeter = 0.0
        for (i in 1 until size) {
            val p = points[i]
            perimeter += geodesy.distanceBetween(previous, p)
            previous = p
        }
        // Closes the ring from the last point back to the first. With two points 100 m apart the
        // result is 200 m, because the segment is counted in both directions.
        return perimeter + geodesy.distanceBetween(points.last(), points.first())
    }

    /**
     * Computes the minimum distance (in meters) from a GeoPoint to a line segment
     * defined by two GeoPoints, using projection into the most used UTM zone.
     */
    fun distanceToSegment(point: GeoPoint, lineStart: GeoPoint, lineEnd: GeoPoint): Double {
        // Convert to UTM in a common zone
        val utm = projectToDominantZone(listOf(point, lineStart, lineEnd))
        val p = utm[0]
        val a = utm[1]
        val b = utm[2]

        val dx = b.x - a.x
        val dy = b.y - a.y

        // Handle degenerate case: lineStart == lineEnd
        if (dx == 0.0 && dy == 0.0) {
            return Math.sqrt((p.x - a.x) * (p.x - a.x) + (p.y - a.y) * (p.y - a.y))
        }

        // Project point onto the segment
        val t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)
        // Clamping keeps the nearest point on the segment: t = 1.5 becomes 1, so the distance is
        // measured to lineEnd.
        val clampedT = t.coerceIn(0.0, 1.0)

        val projX = a.x + clampedT * dx
        val projY = a.y + clampedT * dy

        return Math.sqrt((p.x - projX) * (p.x - projX) + (p.y - projY) * (p.y - projY))
    }

    class AreaResult(val perimeter: Double, val area: Double)

    fun computeMetrics(points: ArrayList<GeoPoint>): AreaResult {
        return AreaResult(perimeter = computePerimeter(points), area = computeArea(points))
    }

    /**
     * Projects all GeoPoints into the dominant UTM zone.
     */
    private fun projectToDominantZone(points: List<GeoPoint>): ArrayList<DoublePoint> {
        val result = ArrayList<DoublePoint>()
        // A single Coordinate2 receives every conversion, so each zone and band is read before the
        // next call overwrites it.
        val utm = Coordinate2()
        val converter = UtmConverter()

        // Count most common UTM zone
        val zoneCounts = HashMap<UTMZone, Int>()

        // Convert and count zones
        var maxCount = Int.MIN_VALUE
        for (point in points) {
            converter.toUtmFromGeoPoint(point, utm)
            val zone = UTMZone(utm.zone, utm.band ?: "")
            val count = zoneCounts[zone] ?: 0

            zoneCounts[zone] = count + 1
            // The highest count is tracked while counting, so the second loop only has to find a
            // zone with that count.
            maxCount = max(maxCount, count + 1)
        }

        // Find most frequent zone
        var mostUsedZone: UTMZone? = null
        // On a tie, the zone kept is the last match in HashMap iteration order, which is not
        // defined.
        for ((zone, count) in zoneCounts) {
            if (maxCount == count) {
                mostUsedZone = zone
            }
        }

        AppLog.d("most used zone: $mostUsedZone")

        // Convert all points again using the most used zone
        utm.band = mostUsedZone!!.latZone
        utm.zone = mostUsedZone.longZone
        for (point in points) {
            // Every point is projected into the same zone, even points that lie outside it, so all
            // coordinates share one planar grid.
            converter.toUtmFromGeoPointCached(point, utm, true)
            result.add(DoublePoint(utm.x, utm.y))
        }

        return result
    }

    /**
     * Computes area using the shoelace formula.
     */
    private fun shoelaceArea(xy: ArrayList<DoublePoint>): Double {
        var area = 0.0
        val n = xy.size
        for (i in 0 until n) {
            val p1 = xy[i]
            val p2 = if (i < n - 1) xy[i + 1] else xy[0]
            area += (p1.x * p2.y) - (p2.x * p1.y)
        }
        // abs makes the result independent of winding order. A unit square gives a sum of ±2, so
        // the area is 1.
        return abs(area / 2.0)
    }

    /**
     * Being a data class gives value equality, which lets zones with the same numbers count as one
     * HashMap key.
     */
    private data class UTMZone(val longZone: Int, val latZone: String)
}
