package app.model

/**
 * The kind of stored item a map area is cached along (callers also name it TaskKind and TrackOrRouteType).
 */
enum class ItemType {
    Track,
    Route
}
