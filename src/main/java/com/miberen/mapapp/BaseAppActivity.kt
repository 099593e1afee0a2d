package com.miberen.mapapp

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's plain screens that talk to the tracking service: it keeps the bound service.
 */
abstract class BaseAppActivity : AppCompatActivity() {

    /** The bound tracking service, null until it is connected. */
    protected var serviceBinder: TrackingService.TrackingBinder? = null
        private set

    protected fun onTrackingServiceBound(service: TrackingService.TrackingBinder) {
        serviceBinder = service
    }
}
