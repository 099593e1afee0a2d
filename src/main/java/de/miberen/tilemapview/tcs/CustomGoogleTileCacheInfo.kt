/*
 * Builds tile URLs by appending x, y and z parameters to baseUrl, e.g. tile 3,5 at zoom 7 gives
 * baseUrl followed by x=3&y=5&z=7.
 */
package de.miberen.tilemapview.tcs

import com.miberen.mapapp.TiledMapLayer

class CustomGoogleTileCacheInfo : TiledMapLayer() {
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String = "${baseUrl}x=$tx&y=$ty&z=$zoomLevel"
}
