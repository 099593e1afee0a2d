package app.util

import com.miberen.mapapp.model.AGeoPoint

/** A position on a path: the [point] at a distance along it. */
class PathPosition(val point: AGeoPoint)

/** The point [distance] metres along the interpolator's path. */
fun DistanceInterpolator.pointAtDistance(distance: Double): PathPosition =
    PathPosition(AGeoPoint(interpolateAt(distance, null).center))

/** The location as a geo point (the call form of [app.util.toGeoPoint]'s property). */
fun android.location.Location.toGeoPoint(): AGeoPoint = AGeoPoint(latitude, longitude)
