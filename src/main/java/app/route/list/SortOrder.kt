package app.route.list

/**
 * Sort orders of the item lists. The ordinal is stored in the preferences.
 */
enum class SortOrder {
    Date,
    Name,
    DistanceDeviceLocation,
    DistanceMapCenter,
    RouteLength,
    TrackLength
}
