/*
 * Turns a search term into at most three place results. It asks QuerySuggestionProvider for
 * completions, drops any completion equal to the term itself, and keeps the first Photon hit of
 * each remaining one, skipping completions that find nothing.
 */
package app.suggest

import android.content.Context
import android.location.Location
import app.geo.PhotonSearchProvider
import app.geo.SearchProvider
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

/**
 * Searches the completions of the term ([QuerySuggestionProvider]) too: the first place of each.
 */
class SuggestionSearchProvider : SearchProvider {

    private val photon = PhotonSearchProvider()

    override fun requiresInternetConnection(): Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): List<SearchResult>? {
        if (!QuerySuggestionProvider.isAvailable()) return null
        return QuerySuggestionProvider.getOrCreate(ctx).suggest(searchTerm).filter { it != searchTerm }.take(3)
            .mapNotNull { photon.search(ctx, it, mapViewBounds, location)?.firstOrNull() }
    }
}
