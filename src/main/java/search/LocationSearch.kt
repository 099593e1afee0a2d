package search

import android.content.Context
import android.location.Location
import app.db.SearchManager
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.model.BBox84

/** A place search ([SearchManager]) that answers where the map should show the best hit. */
class LocationSearch {

    /** @throws NoSuchElementException when nothing matches [query]. */
    fun search(ctx: Context, query: String, area: BBox84, location: Location): TileMapActivity.PlaceViewParams {
        val hit = SearchManager.getInstance(ctx).search(ctx, query, area, location)
            .firstNotNullOfOrNull { it.results.firstOrNull() } ?: throw NoSuchElementException(query)
        return TileMapActivity.PlaceViewParams(hit, ZOOM)
    }

    private companion object {
        const val ZOOM = 15
    }
}
