package app.query

import app.geo.SearchProvider

/**
 * The search providers a flavour adds to the app's own (`LayerProvider.getRegistry`); the Mexico flavour adds none.
 */
open class SearchProviderRegistry {
    open fun query(options: QueryOptionsBuilder): List<SearchProvider> = emptyList()
}
