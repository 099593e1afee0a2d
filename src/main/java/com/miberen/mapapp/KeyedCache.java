/*
 * Cache that stores CachedTile data under a string kind and can be emptied.
 */
package com.miberen.mapapp;

public interface KeyedCache {
    void clear();

    void put(String kind, CachedTile data);
}
