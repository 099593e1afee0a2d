package util

/**
 * Information about the map a layer is made from (see TiledMapLayer.mapInfo).
 */
interface MapInfo
