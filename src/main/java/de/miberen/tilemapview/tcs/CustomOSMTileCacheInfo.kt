/*
 * Declares a tiled map layer subclass that adds and overrides nothing.
 */
package de.miberen.tilemapview.tcs

import com.miberen.mapapp.TiledMapLayer

class CustomOSMTileCacheInfo : TiledMapLayer()
