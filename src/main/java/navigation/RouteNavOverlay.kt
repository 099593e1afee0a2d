package navigation

/**
 * The route navigation overlay (the map's navigation line, its colour and width, and the route it follows)
 * is `routing.ShapeStrings`; the style page names it so.
 */
typealias RouteNavOverlay = routing.ShapeStrings
