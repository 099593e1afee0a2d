package app.bottomsheet

/**
 * Options the sheets hand to the map-caching screen (`CacheMapSpecifyZoomActivity`, extra `cacheMapType`):
 * what the area to cache follows.
 */
object CacheMapOptions {

    /**
     * Whether the area to cache follows a route, a track or a bounding box.
     */
    enum class CacheMapType { Route, Track, BBox }
}
