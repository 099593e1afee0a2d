package info

/**
 * Information about the tiles of a layer (see TiledMapLayer.getTileInfo()).
 */
interface TileInfo
