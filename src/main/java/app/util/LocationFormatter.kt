package app.util

import android.location.Location

abstract class LocationFormatter : ValidationState(), PairFormatter {

    open fun formatLocation(loc: Location): String = format(loc.latitude, loc.longitude)
}
