/*
 * Declares a subclass of the imported tile cache info type that adds nothing.
 */
package de.miberen.tilemapview.tcs

import bing.BingTileCacheInfo

class CustomBingTileCacheInfo : BingTileCacheInfo()
