/*
 * Defines a callback that reports, with the tile concerned, whether loading or retrieving that
 * tile succeeded or failed.
 */
package com.miberen.mapapp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface LoadResultListener {
    void onLoadResult(LoadResult result, TileDescriptor tile);

    public static enum LoadResult {
        LoadSuccess,
        LoadFail,
        RetrieveSuccess,
        RetrieveFail;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
