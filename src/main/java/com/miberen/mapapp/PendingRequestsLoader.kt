package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.db.RouteDatabase as RouteDb

/**
 * An [AsyncTaskLoader] which loads the routes from the [RouteDb].
 */
class PendingRequestsLoader(context: Context, args: Bundle?) : AsyncTaskLoader<ArrayList<*>>(context) {

    /**
     * Access to the store.
     */
    private val routeDb: RouteDb

    /**
     * The query (where clause) to filter the list of routes.
     */
    private var where: String? = null
    private var whereArgs: Array<String>? = null
    private var sortOrder: String? = null

    /**
     * The cached result.
     */
    private var cachedResult: ArrayList<*>? = null

    init {
        routeDb = RouteDb.getOrCreate(context)

        if (args != null) {
            // The keys are "wc" for the where clause, "wa" for its arguments and "ob" for the sort
            // order. An absent key leaves the field null.
            if (args.containsKey("wc")) {
                where = args.getString("wc")
            }
            if (args.containsKey("wa")) {
                whereArgs = args.getStringArray("wa")
            }
            if (args.containsKey("ob")) {
                sortOrder = args.getString("ob")
            }
        }
    }

    /**
     * Runs on a worker thread to load data.
     *
     * @return The result of the load operation.
     */
    override fun loadInBackground(): ArrayList<*>? {
        // The last query argument is always null here.
        return routeDb.queryRoutes(where, whereArgs, sortOrder, null)
    }

    /**
     * Delivers the cached result, if any, and starts a load when the content has changed
     * or no cached result is available.
     */
    override fun onStartLoading() {
        // A cached result is delivered at once, before any reload finishes.
        cachedResult?.let {
            deliverResult(cachedResult)
        }

        // A reload starts when the content changed since the last start or nothing is cached yet.
        if (takeContentChanged() || cachedResult == null) {
            forceLoad()
        }
    }
}
