package app.route

/** A stretch of a planned route with its length in metres and its type (a road class, or a surface for the legs). */
class RouteSegment(val distance: Double, val pathType: String)
