package app.util

import android.location.Location
import app.route.GeoPoint
import com.miberen.mapapp.model.WayPoint

/** Geo helpers named by the waypoint list. */
object GeoMath {

    /** The [location] as a named point (a route end named e.g. "My location"). */
    fun locationToPoint(location: Location, name: String): GeoPoint =
        WayPoint(name, location.latitude, location.longitude, location.time)
}
