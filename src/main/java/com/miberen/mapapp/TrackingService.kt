package com.miberen.mapapp

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.util.AppLog
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.navigation.NavigationUpdateInfo
import navigation.NavigableRoute
import navigation.RouteNavigator

/**
 * The app's tracking service, which the map screen binds to. It records a track from the GPS provider of the
 * location manager (each point goes to [TrackDatabase.addRecordedPoint]), keeps the goto target the map's goto
 * overlay shows and the followed route's next point.
 *
 * Its state bits follow MapOverlayManager.onTrackingUpdate and TrackingController:
 * 2 and 128: a track is recorded, 256: recording paused, 4: locate-me is on, 4096: a location is known,
 * 512: a goto target is set, 32 and 1024: a route is followed.
 */
class TrackingService : Service() {

    private val binder = TrackingBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Removes the GPS updates and drops every listener and callback, so nothing is called on
        // this binder once the service is gone.
        binder.release()
        super.onDestroy()
    }

    /** Told each time the state or the location changes (MapOverlayManager.onTrackingUpdate takes the same values). */
    fun interface UpdateListener {
        fun onTrackingUpdate(binder: TrackingBinder, state: Int, changeDetail: Int)
    }

    /**
     * A stop location: a waypoint marked "stop at this location" (`autostop`). While a track is recorded, coming back
     * within [RADIUS] metres of one the recording has left stops the recording.
     */
    class StopLocation(val id: Long, val name: String, val latitude: Double, val longitude: Double) {
        /** Distance (m) from the device when the recording started. */
        var distance: Double = 0.0
        /** Set once the recording has been farther than [RADIUS] from it. */
        var left = false

        companion object {
            /**
             * Metres; used both to mark a stop location as left and to detect coming back to it.
             */
            const val RADIUS = 30f
        }
    }

    inner class TrackingBinder : Binder(), LocationListener {

        private var gotoLocation: Location? = null
        private var targetLabel: String? = null

        private var recording = false
        private var paused = false
        private var locateMe = false
        private var listening = false

        private var routePoints: List<AGeoPoint>? = null
        private var routePointIdx = 0

        /** Follows a navigable route (its instructions, off-route detection); null for a plain route. */
        private var navigator: RouteNavigator? = null

        /** The last update of [navigator]: position on the route, remaining distance, next instruction. */
        var navigationInfo: NavigationUpdateInfo? = null
            private set

        private val listeners = ArrayList<UpdateListener>()

        /** The stop locations used by the current recording (the stop waypoints, loaded when it starts). */
        var stopLocations: List<StopLocation> = emptyList()
            private set

        /** Stops the given stop locations from ending the current recording. */
        fun removeStopLocations(ids: Collection<Long>) {
            stopLocations = stopLocations.filterNot { ids.contains(it.id) }
        }

        private fun loadStopLocations() {
            // Without a current or last known fix, every distance stays 0.
            val here = lastLocation ?: app.util.LastKnownLocator.getLastKnownLocation(this@TrackingService)
            stopLocations = app.db.WayPointRepository.getOrCreate(this@TrackingService).getAutostopWayPoints().map { wp ->
                StopLocation(wp.getId(), wp.getName() ?: "", wp.getLatitude(), wp.getLongitude()).apply {
                    if (here != null) distance = distanceTo(here).toDouble()
                }
            }
        }

        /**
         * Location.distanceBetween writes its result into the first array element.
         */
        private fun StopLocation.distanceTo(l: Location): Float {
            val d = FloatArray(1)
            Location.distanceBetween(l.latitude, l.longitude, latitude, longitude, d)
            return d[0]
        }

        /** True when [location] reaches a stop location the recording has left before. */
        private fun reachesStopLocation(location: Location): Boolean {
            // Every stop location is checked with no early return, so all the left flags are
            // updated on each fix. For example, a stop 10 m away at the start is not left; at 50 m
            // it becomes left, and back at 25 m it counts as reached.
            var reached = false
            for (stop in stopLocations) {
                val d = stop.distanceTo(location)
                // A stop location inside the radius when the recording starts stays not left, so
                // the recording does not end at once.
                if (d > StopLocation.RADIUS) stop.left = true
                else if (stop.left) reached = true
            }
            return reached
        }

        /** The last location the GPS reported. */
        var lastLocation: Location? = null
            private set

        /** Wall-clock time the recording started (ms), -1 when nothing is recorded. */
        var startTime: Long = -1
            private set

        /** Length of the recorded track in metres. */
        var trackDist: Double = 0.0
            private set

        /** Speed (m/s) and altitude (m) of the last recorded location. */
        var currentSpeed: Float = 0f
            private set
        var altitude: Double = 0.0
            private set

        private var startElapsed = 0L
        private var lastRecorded: Location? = null

        /** Time since the recording started (ms). */
        val trackElapsedMs: Long
            get() = if (startTime < 0) 0L else SystemClock.elapsedRealtime() - startElapsed

        val state: Int
            get() {
                var s = 0
                // Example: recording, not paused, locate-me on, a fix known gives 2 | 128 | 4 |
                // 4096 = 4230.
                if (recording) s = s or 2 or (if (paused) 256 else 128)
                if (locateMe) s = s or 4
                // lastLocation is kept after everything stops; the bit is set only while locate-me
                // or recording uses it.
                if (lastLocation != null && (locateMe || recording)) s = s or 4096
                if (gotoLocation != null) s = s or 512
                if (routePoints != null) s = s or 32 or 1024
                return s
            }

        // the values the on-map data fields read (TrackingFieldsManager.refreshTrackingState)

        /** Highest speed (m/s) of the recording; the same counted only while moving. */
        var speedMax: Float = 0f
            private set
        var speedMaxMoving: Float = 0f
            private set

        /** Time (ms) the recording spent moving (fixes with a speed above 0.5 m/s). */
        var movingTimeMs: Long = 0L
            private set
        private var prevFixTime = 0L

        /** Average speed (m/s) over the recording time. */
        val speedAverage: Double
            get() = if (trackElapsedMs > 0) trackDist / (trackElapsedMs / 1000.0) else 0.0

        /** Distance of the recording (m) as the fields show it. */
        val tripDist: Float
            get() = trackDist.toFloat()

        val gpsBearing: Float
            get() = lastLocation?.takeIf { it.hasBearing() }?.bearing ?: 0f

        /** No orientation sensor feeds the service: the compass fields read their own sensor. */
        val orientation: com.miberen.mapapp.model.Orientation? = null
        val acceleration: Float = 0f

        val altitudeInfo: com.miberen.mapapp.model.Altitude?
            get() = lastLocation?.takeIf { it.hasAltitude() }?.let { com.miberen.mapapp.model.Altitude(it.altitude, AltitudeReference.WGS84) }

        val distanceToTarget: Double
            get() = target()?.let { t -> lastLocation?.distanceTo(t)?.toDouble() } ?: 0.0
        val bearingToTarget: Float
            get() = target()?.let { t -> lastLocation?.bearingTo(t) } ?: 0f

        /**
         * A goto target takes precedence over the next route point.
         */
        private fun target(): Location? = gotoLocation ?: getRoutePoint()?.let {
            Location("route").apply { latitude = it.latitude; longitude = it.longitude }
        }

        val navDistanceRemaining: Double
            get() = navigationInfo?.remainingDistance ?: distanceToTarget
        val routeDistanceRemaining: Double
            get() = navigationInfo?.remainingDistance ?: 0.0

        /** The service computes no arrival estimate. */
        val etaInfo: ETAInfo? = null

        /** Resets a field's value: 2 the maximum speed, 4 the average (moving time), 1 the distance. */
        fun resetTrackingBits(bits: Int) {
            if (bits and 2 != 0) { speedMax = 0f; speedMaxMoving = 0f }
            if (bits and 4 != 0) movingTimeMs = 0L
            if (bits and 1 != 0) trackDist = 0.0
        }

        fun addUpdateListener(l: UpdateListener) {
            // Adding the same listener twice still notifies it only once.
            if (!listeners.contains(l)) listeners.add(l)
        }

        fun removeUpdateListener(l: UpdateListener) {
            listeners.remove(l)
        }

        private val callbacks = ArrayList<TrackingServiceCallbacks.TrackingServiceCallback>()

        /** Location updates for a screen that shows the current position (the current-location sheet). */
        fun registerCallback(cb: TrackingServiceCallbacks.TrackingServiceCallback) {
            if (!callbacks.contains(cb)) callbacks.add(cb)
        }

        fun unregisterCallback(cb: TrackingServiceCallbacks.TrackingServiceCallback) {
            callbacks.remove(cb)
        }

        private fun notifyListeners(changeDetail: Int = 0) {
            val s = state
            // The state is read once, so all listeners get the same value. The list is copied, so
            // a listener may remove itself during the call.
            ArrayList(listeners).forEach { it.onTrackingUpdate(this, s, changeDetail) }
        }

        private val locationManager: LocationManager
            get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        /**
         * Asks the GPS provider for locations; 0 when they come, 3 when the GPS is off, 1 without the permission.
         */
        private fun listen(): Int {
            // Updates are requested only once, however many features use them.
            if (listening) return 0
            if (ContextCompat.checkSelfPermission(this@TrackingService, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) return 1
            val lm = locationManager
            // Nothing is requested while the provider is off.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return 3
            try {
                // At most one fix per 1000 ms, with no minimum distance. Fixes arrive on the main
                // looper, so this state is only touched from the main thread.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
                listening = true
            } catch (e: SecurityException) {
                AppLog.logError(e)
                return 1
            }
            return 0
        }

        private fun stopListeningIfIdle() {
            // Updates are removed only when no feature still needs locations.
            if (listening && !recording && !locateMe && gotoLocation == null && routePoints == null) {
                locationManager.removeUpdates(this)
                listening = false
            }
        }

        // locate me

        fun startLocateMe(): Int {
            val res = listen()
            if (res == 0) {
                locateMe = true
                notifyListeners()
            }
            return res
        }

        fun stopLocateMe() {
            locateMe = false
            stopListeningIfIdle()
            notifyListeners()
        }

        fun applyStateBits() = notifyListeners()

        // recording

        /** Starts (or resumes) recording; false when the GPS can't be used. */
        fun startTracking(): Boolean {
            // Already recording: nothing is reset.
            if (recording && !paused) return true
            if (listen() != 0) return false
            // Resuming from a pause keeps the distance, maxima and moving time; only a new
            // recording resets them.
            if (!recording) {
                startTime = System.currentTimeMillis()
                startElapsed = SystemClock.elapsedRealtime()
                trackDist = 0.0
                lastRecorded = null
                speedMax = 0f
                speedMaxMoving = 0f
                movingTimeMs = 0L
                prevFixTime = 0L
                // This runs after listen(), and it uses lastLocation or else the last known
                // location for the start distances.
                loadStopLocations()
            }
            recording = true
            paused = false
            // keeps running when the map screen is left
            startService(Intent(this@TrackingService, TrackingService::class.java))
            notifyListeners()
            return true
        }

        /** Stops taking points; the recorded points stay until they are saved or the recording is finished. */
        fun stopTrack() {
            if (!recording) return
            recording = false
            paused = false
            // The next recorded point starts a new segment.
            TrackDatabase.getOrCreate(this@TrackingService).markSegmentEnd()
            stopListeningIfIdle()
            notifyListeners()
        }

        /** Ends the recording: no more points are taken (the recorded ones stay until saved or discarded). */
        fun finishTrackRecording() {
            recording = false
            paused = false
            startTime = -1
            trackDist = 0.0
            lastRecorded = null
            stopLocations = emptyList()
            stopListeningIfIdle()
            // The service stops itself only when no other feature still keeps the GPS on.
            if (!listening) stopSelf()
            notifyListeners()
        }

        // goto

        fun getGotoLocation(): Location? = gotoLocation

        fun getTargetLabel(): String? = targetLabel

        fun startGotoPoint(lat: Double, lon: Double, name: String, id: Long): Boolean {
            gotoLocation = Location("goto").apply {
                latitude = lat
                longitude = lon
            }
            targetLabel = name
            listen()
            notifyListeners()
            return true
        }

        fun stopGoto() {
            gotoLocation = null
            targetLabel = null
            stopListeningIfIdle()
            notifyListeners()
        }

        // routes

        /** The next point of the followed route. */
        fun getRoutePoint(): AGeoPoint? = routePoints?.getOrNull(routePointIdx)

        fun startRouteById(routeId: Long): Boolean {
            // Cleared first, so a plain route is never updated by an earlier route's navigator. An
            // empty route returns false and leaves routePoints as they were.
            navigator = null
            navigationInfo = null
            val points = RouteDatabase.getOrCreate(this@TrackingService).getRoutePoints(routeId)
            if (points.isEmpty()) return false
            return followRoute(points)
        }

        fun startNavigableRoute(route: NavigableRoute) {
            navigator = RouteNavigator(route)
            navigationInfo = null
            followRoute(route.routePoints.map { it.toGeoPoint() })
        }

        /** The route being navigated, null when none is. */
        fun getNavigableRoute(): NavigableRoute? = navigator?.navigableRoute

        /** The navigation panel's advance: the next instruction is the target. */
        fun advanceNavigation() = navigator?.let { it.advance(); renavigate(it) }

        /** The navigation panel's reroute: the position on the route is found again from the last fix. */
        fun rerouteNavigation() = navigator?.let { n -> lastLocation?.let { n.reroute(it) }; renavigate(n) }

        private fun renavigate(n: RouteNavigator) {
            lastLocation?.let { navigationInfo = n.update(this@TrackingService, it) }
            notifyListeners(1)
        }

        private fun followRoute(points: List<AGeoPoint>): Boolean {
            routePoints = points
            // Following always starts at the first point.
            routePointIdx = 0
            listen()
            notifyListeners()
            return true
        }

        fun stopRouting() {
            routePoints = null
            navigator = null
            navigationInfo = null
            stopListeningIfIdle()
            notifyListeners()
        }

        // locations

        override fun onLocationChanged(location: Location) {
            lastLocation = location
            if (recording && !paused) {
                // The first point after a start or finish has no predecessor, so it adds no
                // distance.
                lastRecorded?.let { trackDist += it.distanceTo(location) }
                lastRecorded = location
                currentSpeed = if (location.hasSpeed()) location.speed else 0f
                speedMax = maxOf(speedMax, currentSpeed)
                // Above 0.5 m/s counts as moving. Moving time adds the gap since the previous fix;
                // for example, fixes at 1000 and 2000 ms give +1000 ms.
                if (currentSpeed > 0.5f) {
                    speedMaxMoving = maxOf(speedMaxMoving, currentSpeed)
                    if (prevFixTime > 0) movingTimeMs += location.time - prevFixTime
                }
                // This is updated for stationary fixes too, so a stop is never added to moving
                // time later.
                prevFixTime = location.time
                altitude = location.altitude
                val course = if (location.hasBearing()) location.bearing else 0f
                TrackDatabase.getOrCreate(this@TrackingService).addRecordedPoint(location, currentSpeed, course, null)
                // The point is stored before the recording stops, so the stop point ends the
                // track.
                if (reachesStopLocation(location)) stopTrack()
            }
            routePoints?.let { pts ->
                // a route point counts as reached within 20 m
                while (routePointIdx < pts.size) {
                    val p = pts[routePointIdx]
                    val d = FloatArray(1)
                    Location.distanceBetween(location.latitude, location.longitude, p.latitude, p.longitude, d)
                    if (d[0] > 20f) break
                    routePointIdx++
                }
            }
            // The navigator is updated on every fix, whether or not a track is recorded.
            navigator?.let { navigationInfo = it.update(this@TrackingService, location) }
            notifyListeners(1)
            // Copied, so a callback may unregister itself during the call.
            ArrayList(callbacks).forEach { it.onLocationUpdate(location, null) }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        internal fun release() {
            if (listening) locationManager.removeUpdates(this)
            listening = false
            listeners.clear()
            callbacks.clear()
        }
    }
}
