package com.miberen.mapapp

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import com.miberen.mapapp.model.AGeoPoint

/**
 * The app's tracking service, which the map screen binds to. It holds the goto target that the map's goto overlay
 * shows; its state bits follow MapOverlayManager.onTrackingUpdate (512: a goto target is set).
 */
class TrackingService : Service() {

    private val binder = TrackingBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    inner class TrackingBinder : Binder() {

        private var gotoLocation: Location? = null
        private var targetLabel: String? = null

        fun getState(): Int = if (gotoLocation != null) 512 else 0

        fun getGotoLocation(): Location? = gotoLocation

        fun getTargetLabel(): String? = targetLabel

        /** The point of the followed route; this service follows no route yet. */
        fun getRoutePoint(): AGeoPoint? = null

        fun startGotoPoint(lat: Double, lon: Double, name: String, id: Long): Boolean {
            gotoLocation = Location("goto").apply {
                latitude = lat
                longitude = lon
            }
            targetLabel = name
            return true
        }

        fun stopGoto() {
            gotoLocation = null
            targetLabel = null
        }
    }
}
