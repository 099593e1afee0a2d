package com.miberen.mapapp

/**
 * Keeps tiles in memory.
 *
 * @param maxTiles the underlying cache is sized to twice this value
 */
class MemoryTileCache(maxTiles: Int) : KeyedCache {

    private val cache = LruBitmapCache(maxTiles * 2)

    override fun put(aUrl: String, bmp: CachedTile) {
        synchronized(cache) {
            cache.put(aUrl, bmp)
        }
    }

    fun getTile(tileHash: String): CachedTile? {
        synchronized(cache) {
            return cache.get(tileHash)
        }
    }

    /**
     * Tiles are recycled and removed under the same lock, so getTile cannot return a tile that
     * clear has already recycled.
     */
    override fun clear() {
        synchronized(cache) {
            cache.values.forEach {
                it.recycle()
            }
            cache.clear()
            System.gc()
        }
    }
}
