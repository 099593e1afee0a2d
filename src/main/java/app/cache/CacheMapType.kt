package app.cache

/**
 * What a map area is cached for: a box the user picked, or the corridor along a track or route
 * (the extra `cacheMapType` of CacheMapSpecifyZoomActivity, as the enum or its ordinal).
 */
enum class CacheMapType {
    Route,
    Track,
    BBox
}
