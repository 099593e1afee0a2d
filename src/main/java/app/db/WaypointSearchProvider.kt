/*
 * Searches the waypoints table and returns one SearchResult per matching row, at most 25, each
 * with the waypoint's name, description and its own coordinates. The term is used as given,
 * neither trimmed nor lowercased: the name must contain it, while the lowercased description must
 * start with it. Map bounds and location are not used, and on an exception the results collected
 * so far are logged past and returned.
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
 * Searchprovider to search for waypoints in the waypoints db.
 */
class WaypointSearchProvider : SearchProvider {

    override val enabled: Boolean = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?,
    ): ArrayList<SearchResult> {
        val dbWaypoints = WayPointRepository.getOrCreate(ctx).database
        val result = ArrayList<SearchResult>()

        val filter = searchTerm
        // the search term is passed as bound arguments
        val where =
            "name LIKE ? OR lower(desc) LIKE ? LIMIT 25"
        // For "Hut" the arguments are "%Hut%" and "Hut%"; a capitalised term still matches the
        // lowercased description because SQLite's LIKE ignores ASCII case by default.
        val whereArgs = arrayOf("%$filter%", "$filter%")
        try {

            dbWaypoints.query(
                "waypoints",
                arrayOf(
                    BaseColumns._ID,
                    "name",
                    "desc",
                    "lat",
                    "lon"
                ),
                where, whereArgs, null, null, null
            ).use { crs ->
                while (crs.moveToNext()) {
                    val id = crs.getLong(crs.getColumnIndexOrThrow(BaseColumns._ID))
                    val poiName =
                        crs.getString(crs.getColumnIndexOrThrow("name"))
                    val poiDesc =
                        crs.getString(crs.getColumnIndexOrThrow("desc"))
                    val lat = crs.getDouble(crs.getColumnIndexOrThrow("lat"))
                    val lon = crs.getDouble(crs.getColumnIndexOrThrow("lon"))
                    // The category label is read again for each row, but it is the same for every
                    // result.
                    val catName = ctx.getString(StringRes.waypoint)
                    val sr = SearchResult(catName, poiName, lat, lon, poiDesc)
                    sr.setSource("Waypoint")
                    sr.setLocalRef(1, id)
                    result.add(sr)
                }
            }
        } catch (e: Exception) {
            // Rows added before the failure stay in the returned list.
            AppLog.logError(e)
        }

        return result
    }
}
