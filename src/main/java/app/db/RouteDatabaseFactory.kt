package app.db

import android.content.Context

/**
 * Creates a [RouteDatabase] for the given context.
 */
internal object RouteDatabaseFactory : (Context) -> RouteDatabase {

    override fun invoke(p0: Context): RouteDatabase {
        return RouteDatabase(p0)
    }
}
