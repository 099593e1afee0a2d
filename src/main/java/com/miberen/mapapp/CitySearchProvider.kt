/*
 * Looks up cities for the map search by matching the search term against the start of each label
 * in a cities table. The database is opened once, in the constructor. Each search normalizes the
 * term, runs a query limited to five rows and turns each row into a SearchResult with the city
 * label and coordinates. If opening the database failed, search returns null; a failed query or
 * row read gives an empty or partial list instead.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location

import app.geo.SearchProvider
import app.util.logError

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

import java.util.Locale

class CitySearchProvider(context: Context) : SearchProvider {

    private val available = true
    private var database: SQLiteDatabase? = null

    init {
        try {
            // Any exception here leaves database null, so every later search returns null rather
            // than a list.
            database = CitiesDatabase[context].database

        } catch (e: Exception) {
            logError(e)
        }
    }

    override fun isAvailable(): Boolean = available

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapviewBounds: BBox84,
        location: Location?
    ): ArrayList<SearchResult>? {
        if (null == database) return null

        val ret = ArrayList<SearchResult>()
        // Example: "  Berlin " becomes "berlin" and is bound as "berlin%", a case-insensitive
        // prefix match; any % or _ the user types acts as a LIKE wildcard.
        val sNorm = searchTerm.trim().lowercase(Locale.ROOT)

        // LIKE query limited to 5 results
        val where = "lower(label) LIKE ? LIMIT 5"
        val cursor: Cursor
        try {
            // Copied to a local because a mutable property cannot be smart-cast to non-null.
            val db = database ?: return ret
            cursor = db.query("cities", CITY_COLUMNS, where, arrayOf("$sNorm%"), null, null, null)
                ?: return ret
        } catch (e: Exception) {
            logError(e)
            return ret
        }
        try {
            // use closes the cursor even if reading a row throws, and rows added before the
            // failure stay in the returned list.
            cursor.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val cLabel = c.getString(c.getColumnIndex("label"))
                        val cLat = c.getDouble(c.getColumnIndex("lat"))
                        val cLon = c.getDouble(c.getColumnIndex("lon"))

                        val resLabel = ctx.getString(R.string.goto_city)
                        ret.add(SearchResult(resLabel, cLabel, cLat, cLon, ""))
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
        return ret
    }

    companion object {
        val CITY_COLUMNS = arrayOf("label", "lat", "lon")
    }
}
