package app.query

/**
 * The options a flavour's search provider registry is queried with ([SearchProviderRegistry.query]).
 */
class QueryOptionsBuilder
