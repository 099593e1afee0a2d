package app.db

import android.content.Context

/**
 * Creates a [TrackDatabase] for the given context.
 */
internal object TrackDatabaseFactory : (Context) -> TrackDatabase {

    override fun invoke(p0: Context): TrackDatabase {
        return TrackDatabase(p0)
    }
}
