package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * Host of the pickers that end in a choice: the waypoint picker (app.dialogs.WayPointListFragment) and the
 * save-track dialog ([SaveTrackDialogFragment]: Save or Discard).
 */
interface WayPointSelectionListener {
    fun onWayPointSelected(wp: WayPoint)

    fun onTrackSaved(name: String, activity: String, desc: String, folderId: Long)

    fun onSelectionCancelled()
}
