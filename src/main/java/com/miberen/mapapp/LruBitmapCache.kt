/*
 * Holds at most maxEntries tiles in access order; a put that goes past the limit removes and
 * recycles the least recently accessed tile.
 */
package com.miberen.mapapp

import java.util.LinkedHashMap

/**
 * A LRU bitmap cache that uses map.
 *
 */
class LruBitmapCache(private val maxEntries: Int)
    : LinkedHashMap<String, CachedTile>(maxEntries, 1.0f, true) {

    companion object

    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedTile>): Boolean {
        val del = size > maxEntries
        if (del) eldest.value?.recycle()
        return del
    }
}
