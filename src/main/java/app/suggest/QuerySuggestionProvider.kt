package app.suggest

import android.content.Context
import app.geo.PhotonSearchProvider
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.model.BBox84

/**
 * Completes a typed query with place names from the online geocoder (Photon), for the search suggestions.
 */
class QuerySuggestionProvider private constructor(ctx: Context) {

    private val appContext = ctx.applicationContext
    private val photon = PhotonSearchProvider()

    /** Up to five place names starting like [text]. */
    fun suggest(text: String): List<String> =
        photon.search(appContext, text, BBox84(), null).orEmpty().map { it.name }.distinct().take(5)

    companion object : LazyHolder<Context, QuerySuggestionProvider>(::QuerySuggestionProvider) {
        fun isAvailable(): Boolean = true
    }
}
