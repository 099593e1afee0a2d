package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.route.GeoPoint

/**
 * Start a "maps" intent with the `geo:` protocol with this geo point.
 *
 * @receiver The geo point to use for the "where is".
 * @param ctx The context to be used to start the intent.
 */
fun GeoPoint.openInMaps(ctx: Context) {
    try {
        // The geo: URI takes "lat,lon", as built by toGeoQuery.
        val uri = Uri.parse("geo:${toGeoQuery()}")
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: Exception) {
        // Thrown when no app handles the URI; the user gets the message as a toast instead of a
        // crash.
        logErrorTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }

}

/**
 * Both coordinates go through GeoUtils.formatPrecise, so all three intents share one format.
 */
private fun GeoPoint.toGeoQuery(): String = "${GeoUtils.formatPrecise(latitude)},${GeoUtils.formatPrecise(longitude)}"

fun GeoPoint.openInGoogleNavigation(ctx: Context) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${toGeoQuery()}")))
    } catch (e: Exception) {
        logErrorTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }

}

fun GeoPoint.openStreetView(ctx: Context) {
    try {
        val uri = Uri.parse("google.streetview:cbll=${toGeoQuery()}")
        val istreet = Intent(Intent.ACTION_VIEW, uri).apply {
            // Restricted to the Google Maps package; if it is not installed, startActivity throws
            // and the toast is shown.
            setPackage("com.google.android.apps.maps")
        }
        ctx.startActivity(istreet)
    } catch (e: Exception) {
        logErrorTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }

}
