/*
 * Searches stored tracks whose name or description starts with the search term, ignoring case, and
 * returns each match as a SearchResult positioned at one of its track points. All matching track
 * rows are read and their cursor is closed before a separate point query runs for each track.
 * Errors are logged rather than thrown, so a failure part-way returns only the results built up to
 * that point.
 */
package app.db

import android.content.Context
import android.location.Location
import android.provider.BaseColumns
import app.geo.SearchProvider
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

/**
 * Search provider based on the stored tracks.
 */
class TrackSearchProvider : SearchProvider {

    override val enabled: Boolean = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult> {
        val dbTracks = TrackDatabase.getOrCreate(ctx).database
        val result = ArrayList<SearchResult>()

        val filter = searchTerm.trim().lowercase()

        // the search term is passed as bound arguments
        val where =
            "lower(name) LIKE ? OR lower(desc) LIKE ? LIMIT 25"
        // Only a trailing % is added, so this is a prefix match: "ber" matches "Berlin loop" but
        // not "Lake Berg". A blank term becomes "%" and matches every row, up to the 25-row limit.
        val whereArgs = arrayOf("$filter%", "$filter%")
        try {
            val rows = ArrayList<Triple<Long, String, String>>()
            dbTracks.query(
                "tracks",
                arrayOf(BaseColumns._ID, "name", "desc"),
                where, whereArgs, null, null, null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    rows.add(Triple(
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("desc"))))
                }
            }

            for ((trackId, name, desc) in rows) {
                // These stay 0.0 when the track has no points. Otherwise they take the first point
                // row returned, and no order is requested.
                var lat = 0.0
                var lon = 0.0
                dbTracks.query(
                    "trackpoints",
                    arrayOf(
                        "track_id", "lat",
                        "lon"
                    ),
                    "track_id=?", arrayOf("$trackId"), null, null, null
                ).use { cpoints ->
                    if (cpoints.moveToFirst()) {
                        lat = cpoints.getDouble(cpoints.getColumnIndexOrThrow("lat"))
                        lon = cpoints.getDouble(cpoints.getColumnIndexOrThrow("lon"))
                    }
                }

                val catName = ctx.getString(StringRes.track)
                val sr = SearchResult(catName, name, lat, lon, desc)
                sr.setSource("Track")
                sr.setLocalRef(2, trackId)
                result.add(sr)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return result
    }

}
