package com.miberen.mapapp

/**
 * The coordinate formatters' interface under the name the search results, the tile source pages and the tracking
 * fields use.
 */
typealias CoordStringProvider = LocationFormatter
