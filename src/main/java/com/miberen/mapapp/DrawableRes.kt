package com.miberen.mapapp

/**
 * Drawable ids used under this holder name by the list screens.
 */
object DrawableRes {
    const val compass_mag_sensor = R.drawable.compass_mag_sensor
    const val compass_gps_delta = R.drawable.compass_gps_delta
    const val ICON_IMPORT = R.drawable.ic_import
    const val ICON_NEW_FOLDER = R.drawable.ic_new_folder
    const val ICON_SORT = R.drawable.ic_sort
    const val visibleRoute = R.drawable.ic_visible_route
    const val ic_add_waypoint = R.drawable.ic_add_waypoint
    const val ic_syscheck_passed = R.drawable.ic_syscheck_passed
    const val ic_syscheck_failed = R.drawable.ic_syscheck_failed
    const val selectionIcon = R.drawable.selectionIcon
    // caching
    const val ic_stop = R.drawable.ic_stop
    const val ic_task_running = R.drawable.ic_task_running
    const val ic_stop_initial = R.drawable.ic_stop_initial
    const val ic_restart = R.drawable.ic_restart
    const val ic_stop_disabled = R.drawable.ic_stop_disabled

    // shape list
    const val ic_arrow_back = R.drawable.ic_arrow_back
    const val ic_account_edit_outline = R.drawable.ic_account_edit_outline
    // map status panel (MapStatusFragment)
    const val loading = R.drawable.loading
    const val noData = R.drawable.no_data

    // drawn-feature sheet
    const val ic_show_location = R.drawable.ic_show_location
    const val ic_toggle_on = R.drawable.ic_toggle_on
    const val ic_toggle_off = R.drawable.ic_toggle_off
    const val ic_drag_handle = R.drawable.ic_drag_handle

    // track list rows
    const val trackIcon = R.drawable.trackIcon
    // the folder-based route list: the icon of a folder row (ui/P2PRouteListAdapter; a tap on it opens the folder)
    const val cloud = R.drawable.ic_folder
}
