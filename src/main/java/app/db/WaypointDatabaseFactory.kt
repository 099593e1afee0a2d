package app.db

import android.content.Context

/**
 * Creates a [WayPointRepository] for the given context.
 */
internal object WaypointDatabaseFactory : (Context) -> WayPointRepository {

    override fun invoke(p0: Context): WayPointRepository {
        return WayPointRepository(p0)
    }
}
