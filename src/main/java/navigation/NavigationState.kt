package navigation

/** Where the navigator stands on the followed route. */
enum class NavigationState {
    NotStarted,
    SearchingStart,
    OnRoute,
    OffRoute,
    RouteEndReached
}
