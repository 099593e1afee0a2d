package app.util

/**
 * Builds the tile URL for locally stored tiles.
 *
 * @param localBasePath local base path to the dir containing the tiles.
 * @param imgFileExt The image file extension.
 */
abstract class TileUrlBuilder(localBasePath: String, imgFileExt: String) : RangeFormatter {

    private val fileExtension = imgFileExt
    /**
     * The trailing slash is added once here, so format never needs to insert it.
     */
    private val basePath: String = if (!localBasePath.endsWith("/")) {
        "$localBasePath/"
    } else {
        localBasePath
    }

    /**
     * Build the URL for a particular target tile.
     *
     * @param tileX The tile's column number
     * @param tileY The tile's row number
     * @param zoomLevel The zoom level
     * @return The URL for the tile.
     */
    override fun format(tileX: Long, tileY: Long, zoomLevel: Int): String {
        // Base "tiles", extension ".png", zoom 5, x 3 and y 7 give "tiles/5/3/7.png". The
        // extension must include its dot.
        return basePath + zoomLevel + "/" + tileX + "/" + tileY + fileExtension
    }

    /**
     * A null extension becomes "", which produces paths without an extension.
     */
    class SimpleTileUrlBuilder(localBasePath: String, imgFileExt: String?) :
        TileUrlBuilder(localBasePath, imgFileExt ?: "")
    }
