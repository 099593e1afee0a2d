package bing

import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.UrlTileSource

/**
 * A Bing tile layer read from a stored layer row (its base URL set from the row): tiles by quadkey.
 */
open class BingTileCacheInfo : TiledMapLayer() {

    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String =
        UrlTileSource.BingTileSource(baseUrl!!, null, false).formatRange(tx, ty, zoomLevel)
}
