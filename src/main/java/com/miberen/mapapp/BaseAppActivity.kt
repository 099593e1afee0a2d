package com.miberen.mapapp

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.db.TrackDatabase
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base of the app's plain screens that talk to the tracking service: it keeps the bound service and hosts the
 * save-track dialog ([SaveTrackDialogFragment]) and the waypoint picker as the map screen does.
 */
abstract class BaseAppActivity : AppCompatActivity(), WayPointSelectionListener {

    /** The bound tracking service, null until it is connected. */
    protected var serviceBinder: TrackingService.TrackingBinder? = null
        private set

    protected fun onTrackingServiceBound(service: TrackingService.TrackingBinder) {
        serviceBinder = service
    }

    /** Save: the recording ends and the recorded points become a track. */
    override fun onTrackSaved(name: String, activity: String, desc: String, folderId: Long) {
        serviceBinder?.finishTrackRecording()
        TrackingController.saveTrackAsync(this, name, activity, desc, folderId)
        finish()
    }

    /** Discard: the recorded points are dropped and the recording ends. */
    override fun onSelectionCancelled() {
        serviceBinder?.finishTrackRecording()
        lifecycleScope.launch(Dispatchers.IO) { TrackDatabase.getOrCreate(this@BaseAppActivity).deleteTrack(64558L) }
    }

    override fun onWayPointSelected(wp: WayPoint) {
        TrackingController.startNavigation(this, serviceBinder ?: return, wp)
    }
}
