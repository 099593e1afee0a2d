package util

/**
 * Parser for the responses of the app's web API (WebApiClient keeps one instance).
 */
class NetResponseParser
