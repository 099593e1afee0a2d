package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint
import app.util.GeoDistance

class PathBuilder {

    private val middlePoints = ArrayList<AGeoPoint>()
    private val head = ArrayList<AGeoPoint>()
    private val tail = ArrayList<AGeoPoint>()
    private val distanceCalc = GeoDistance()

    /**
     * Find the nearest point relative to the given point.
     */
    private fun nearestPoint(point: AGeoPoint): AGeoPoint? {
        var dMin = Double.MAX_VALUE
        var nearest: AGeoPoint? = null

        for (p in middlePoints) {
            val d = distanceCalc.distanceBetween(p, point)
            // The strict comparison means a tie keeps the point that comes first in list order.
            if (d < dMin) {
                dMin = d
                nearest = p
            }
        }
        return nearest
    }

    /**
     * Create a path by growing it from both ends: the head and the tail alternately take the
     * nearest of the remaining points; at last both sides are joined to a whole.
     */
    fun buildPath(points: ArrayList<AGeoPoint>?): ArrayList<AGeoPoint> {
        // Two or fewer points already form the path, so the same list is returned unchanged.
        if (points != null && points.size <= 2)
            return points

        val size = points!!.size

        head.add(points[0])
        tail.add(points[size - 1])

        for (i in 1 until size - 1)
            middlePoints.add(points[i])

        // Example: A,B,C,D,E gives head [A], tail [E] and middle [B,C,D]. The head takes the point
        // nearest A, then the tail takes the point nearest E, and so on until none are left.
        while (middlePoints.size > 0) {
            var p = head[head.size - 1]
            // This is never null here, because the loop only runs while middlePoints is non-empty.
            p = nearestPoint(p)!!
            head.add(p)
            middlePoints.remove(p)

            if (middlePoints.size > 0) {
                p = tail[0]
                p = nearestPoint(p)!!
                // Prepending keeps the tail in path order: its first element is the open end, and
                // the original last point stays at the end.
                tail.add(0, p)
                middlePoints.remove(p)
            } else
                break
        }

        head.addAll(tail)
        return head
    }
}
