/*
 * Turns location, orientation and altitude readings into display strings and publishes them
 * through LiveData fields for a bottom sheet to observe. Readings come in through update or
 * onLocationChanged. Each kind goes to its own private apply method, which formats it with the
 * shared Measure and the application context and then stores the reading. getWayPoint later builds
 * a waypoint from the stored location. The LiveData values are set directly, so these calls belong
 * on the main thread.
 */
package app.bottomsheet

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.util.AltitudeLabels
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.ProviderNameFormatter
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.model.Altitude
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.views.DirectionView2
import java.text.DateFormat

class PositionViewModel(app: Application) : AndroidViewModel(app) {

    private val positionFormatter = CoordinateFormatFactory.getFormatter(getApplication<Application>().applicationContext)
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

    /**
     * The one Measure instance passed to every UnitFormatter call in this class.
     */
    private val unitFormat = Measure()

    private val coordinatesLive = MutableLiveData<String>()
    private val accuracyLive = MutableLiveData<String>()
    private val providerLive = MutableLiveData<String>()
    private val altitudeTextLive = MutableLiveData<String>()
    private val altitudeDistanceLive = MutableLiveData<String>()
    private val timeLive = MutableLiveData<String>()

    /**
     * Nullable, unlike the other holders, because applyOrientation sets both orientation strings
     * to null when it gets no orientation.
     */
    private val orientationTextLive = MutableLiveData<String?>()

    private val orientationDetailsLive = MutableLiveData<String?>()

    /**
     * lastLocation and lastAltitude change only on a non-null reading, so a missing reading keeps
     * the previous value.
     */
    private var lastLocation: Location? = null
    private var lastAltitude: Altitude? = null

    private var lastOrientation: Orientation? = null

    /**
     * Each getter returns the mutable holder itself, so anything holding the view model can also
     * write values.
     */
    val accuracy: MutableLiveData<String>
        get() = accuracyLive

    val coordinates: MutableLiveData<String>
        get() = coordinatesLive

    val altitudeText: MutableLiveData<String>
        get() = altitudeTextLive

    val altitudeDistance: MutableLiveData<String>
        get() = altitudeDistanceLive

    val time: MutableLiveData<String>
        get() = timeLive

    val provider: MutableLiveData<String>
        get() = providerLive

    val orientationText: MutableLiveData<String?>
        get() = orientationTextLive

    val orientationDetails: MutableLiveData<String?>
        get() = orientationDetailsLive

    fun onLocationChanged(l: Location) = applyLocation(l)

    /**
     * A null location leaves every string and lastLocation unchanged.
     */
    private fun applyLocation(l: Location?) {
        l?.let {
            val ctx = getApplication<Application>()
            coordinatesLive.value = positionFormatter.formatLocationOnly(it, " ")

            val distance = UnitFormatter.formatTolerance(it.accuracy, unitFormat)
            accuracyLive.value = distance.formatWithValue(ctx)

            // Location.time is milliseconds since the epoch, formatted here with the medium date
            // and medium time style.
            timeLive.value = dateFormat.format(it.time)
            providerLive.value = ProviderNameFormatter.getLocalizedString(it.provider)
            // The location is stored only after its strings are set, so getWayPoint uses the same
            // fix that the sheet shows.
            lastLocation = it
        }
    }

    /**
     * Unlike the other apply methods, a null orientation clears both strings and resets
     * lastOrientation to null.
     */
    private fun applyOrientation(o: Orientation?) {
        o?.let {
            val ctx = getApplication<Application>()
            val v = UnitFormatter.formatAngle(it.azimuth, unitFormat)
            orientationTextLive.value = "${v.formatWithValue(ctx)} / ${UnitFormatter.compassPoint(it.azimuth)}"
            orientationDetailsLive.value = it.getSourceLabel(ctx) + " (" +
                    DirectionView2.unitLabel(ctx, it.getAccuracy()) +
                    ")"
        } ?: run {
            orientationTextLive.value = null
            orientationDetailsLive.value = null
        }

        lastOrientation = o
    }

    private fun applyAltitude(alt: Altitude?) {
        alt?.let {
            val ctx = getApplication<Application>()
            altitudeTextLive.value = AltitudeLabels.formatAltitude(ctx, it)
            val distance = UnitFormatter.formatAltitude(it.getAltitude(), unitFormat)
            altitudeDistanceLive.value = distance.formatWithValue(ctx)
            lastAltitude = it
        }
    }

    /**
     * Returns null until a location has been applied. After that it names the waypoint with the
     * current-location string and uses the last fix's latitude, longitude and time.
     */
    fun getWayPoint(): WayPoint? {
        return lastLocation?.let { l ->
            WayPoint(getApplication<Application>().applicationContext.getString(ResourceIds2.strCurrentLocation), l.latitude, l.longitude, l.time)
        }
    }

    /**
     * Each argument is applied only when it is non-null, in the order location, orientation,
     * altitude.
     */
    fun update(loc: Location?, orientation: Orientation?, alt: Altitude?) {
        if (loc != null) {
            applyLocation(loc)
        }
        if (orientation != null) {
            applyOrientation(orientation)
        }
        if (alt != null) {
            applyAltitude(alt)
        }
    }
}
