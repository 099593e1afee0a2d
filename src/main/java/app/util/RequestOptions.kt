package app.util

import app.prefs.QueryOptions

/**
 * Options for the requests of the app's request queue (see `request.RequestQueue.applyQueryOptions`).
 */
object RequestOptions {

    /**
     * The options of a query: how strongly the coordinate data is required and whether the premium
     * (unlocked) sources may be used.
     */
    class Query(val requirement: QueryOptions.Requirement) {

        var isPremium = false
            private set

        fun setPremium(premium: Boolean) {
            isPremium = premium
        }
    }

    /**
     * Builds a [Query].
     */
    class QueryOptionsBuilder {

        private var requirement = QueryOptions.Requirement.DONTCARE

        fun withRequirement(requirement: QueryOptions.Requirement): QueryOptionsBuilder {
            this.requirement = requirement
            return this
        }

        /**
         * Build the query with [requirement] (overriding the one set before).
         */
        fun buildWithRequirement(requirement: QueryOptions.Requirement): Query {
            withRequirement(requirement)
            return Query(this.requirement)
        }
    }
}
