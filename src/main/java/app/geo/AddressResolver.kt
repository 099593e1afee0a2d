package app.geo

import android.content.Context
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import app.util.AppLog

/**
 * The address of a position, asked of the device's geocoder in the background; the callback gets it on the main
 * thread (null when there is none).
 */
object AddressResolver {

    fun resolve(ctx: Context, lat: Double, lon: Double, callback: (String?) -> Unit) {
        val appCtx = ctx.applicationContext
        Thread {
            val address = try {
                @Suppress("DEPRECATION")
                if (Geocoder.isPresent()) Geocoder(appCtx).getFromLocation(lat, lon, 1)?.firstOrNull()?.let { a ->
                    (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }.joinToString(", ")
                } else null
            } catch (e: Exception) {
                AppLog.logError(e)
                null
            }
            Handler(Looper.getMainLooper()).post { callback(address) }
        }.start()
    }
}
