package app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The newest location the device's providers know, without waiting for a fix.
 */
object LastKnownLocator {

    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(ctx: Context): Location? {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    /** A point as a [Location] (provider "point"). */
    fun toLocation(gp: app.route.GeoPoint): Location = Location("point").apply {
        latitude = gp.latitude
        longitude = gp.longitude
    }
}
