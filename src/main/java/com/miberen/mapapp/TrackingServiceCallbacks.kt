/*
 * Declares the interface a client implements to receive the tracking service's updates within the
 * same process: location and orientation, progress counts, track points, navigation info, reached
 * points, elapsed tracking time and the last location.
 */
package com.miberen.mapapp

import android.location.Location
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.navigation.NavigationUpdateInfo

/** The in-process callbacks of the tracking service ([TrackingService.TrackingBinder.registerCallback]). */
object TrackingServiceCallbacks {

    interface TrackingServiceCallback {
        fun onLocationUpdate(curLoc: Location?, orientation: Orientation?)
        fun onProgress(progress: Int, total: Int)
        fun onTrackingUpdate(location: Location, orientation: Orientation?, isLastLocation: Boolean)
        fun onNavigationUpdate(navInfo: NavigationUpdateInfo?)
        fun onPointReached(point: AGeoPoint?)
        fun onTimeUpdate(trackingDuration: Long)
        fun onLastLocation(lastLocation: Location?)
    }
}
