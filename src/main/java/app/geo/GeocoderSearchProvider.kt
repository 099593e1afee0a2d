/*
 * Searches the platform Geocoder by place name. search checks the term and the geocoder's
 * presence, then find asks for up to five addresses. Before API 33 the call blocks; from API 33
 * on, the call waits on a latch for a listener to answer. Each address that has both coordinates
 * becomes a SearchResult under the place-name category, described by its joined address lines. A
 * missing answer or any exception gives null.
 */
package app.geo

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.location.Location
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Place names from the device's geocoder ([Geocoder.getFromLocationName]).
 */
class GeocoderSearchProvider : SearchProvider {

    override fun isAvailable(): Boolean = Geocoder.isPresent()

    override fun requiresInternetConnection(): Boolean = true

    /** The geocoder's places for [name]; since Android 13 asked without blocking, waiting at most 4 s for the answer. */
    private fun find(geocoder: Geocoder, name: String): List<Address>? {
        if (Build.VERSION.SDK_INT < 33) {
            @Suppress("DEPRECATION")
            return geocoder.getFromLocationName(name, 5)
        }
        // The listener may answer on another thread, so the result is handed over through an
        // AtomicReference and the latch releases the waiting caller.
        val answer = AtomicReference<List<Address>?>()
        val done = CountDownLatch(1)
        geocoder.getFromLocationName(name, 5, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) {
                answer.set(addresses)
                done.countDown()
            }

            // On an error the latch is released without setting the answer, so find returns null.
            override fun onError(errorMessage: String?) {
                done.countDown()
            }
        })
        // The await result is not checked: after a timeout the reference is still empty and null
        // is returned.
        done.await(4, TimeUnit.SECONDS)
        return answer.get()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        if (searchTerm.isBlank() || !isAvailable()) return null
        return try {
            val addresses = find(Geocoder(ctx), searchTerm.trim()) ?: return null
            // Addresses lacking a latitude or longitude are dropped, so a non-null answer can
            // still give an empty list.
            addresses.filter { it.hasLatitude() && it.hasLongitude() }.map { a ->
                val name = a.featureName ?: a.locality ?: searchTerm.trim()
                val lines = (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }
                SearchResult(GeoNamesSearchProvider.CATEGORY, name, a.latitude, a.longitude, lines.joinToString(", ")).apply {
                    source = "Geocoder"
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }
}
