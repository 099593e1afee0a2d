package com.miberen.mapapp

import android.database.MatrixCursor
import android.provider.BaseColumns
import androidx.appcompat.widget.SearchView
import app.db.SearchManager

/**
 * The map screen's search field (the toolbar's search item): typing shows SearchManager's suggestions (history,
 * own waypoints/tracks/routes, cities), a suggestion or Enter searches ([TileMapActivity.searchPlaces]).
 */
object SearchFieldBinder {

    /** Tag and back-stack name of the search results list on the map screen. */
    const val SEARCH_RESULTS = "searchResults"

    fun create(activity: TileMapActivity): SearchView {
        val manager = SearchManager.getInstance(activity)
        val field = SearchView(activity.toolbar.context)
        val suggestions = SearchManager.SuggestionAdapter(activity,
            MatrixCursor(arrayOf(BaseColumns._ID, "term", "sugType", "itemId")))
        field.queryHint = activity.getString(R.string.search_hint)
        field.suggestionsAdapter = suggestions
        field.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                activity.searchPlaces(query)
                field.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                suggestions.changeCursor(manager.getSuggestions(activity, newText))
                return true
            }
        })
        field.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean = false

            override fun onSuggestionClick(position: Int): Boolean {
                val c = suggestions.cursor
                if (c == null || !c.moveToPosition(position)) return false
                field.setQuery(c.getString(c.getColumnIndexOrThrow("term")), true)
                return true
            }
        })
        return field
    }
}
