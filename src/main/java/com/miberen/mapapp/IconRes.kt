package com.miberen.mapapp

/** Icons named under this holder (the waypoint list's options menu); each refers to a drawable. */
object IconRes {
    const val iconNew = R.drawable.ic_add_waypoint
    const val iconCoordinates = R.drawable.ic_coordinates
    const val iconFolder = R.drawable.ic_new_folder
    const val iconSort = R.drawable.ic_sort
}
