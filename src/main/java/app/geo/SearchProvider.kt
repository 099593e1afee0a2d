package app.geo

import android.content.Context
import android.location.Location
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

/**
 * A source of search results (a place name service, a local database, a coordinate parser ...).
 */
interface SearchProvider {

    /**
     * Whether this provider takes part in searches.
     */
    val enabled: Boolean
        get() = true

    /**
     * Search for the given term, preferring places in or near the map view bounds.
     */
    fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location? = null): List<SearchResult>?

    /**
     * Search for the given term around the given location.
     */
    fun searchNear(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location): List<SearchResult>? =
        search(ctx, searchTerm, mapViewBounds, location)

    fun isReady(): Boolean = true

    fun isAvailable(): Boolean = true

    /**
     * Whether this provider needs an internet connection to search.
     */
    fun requiresInternetConnection(): Boolean = false
}
