/*
 * Defines saving one tile at x, y, zoom into a directory, and starting a download.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

public interface TileSaver {
    boolean saveTile(long x, long y, int zoomlevel, File targetDir);

    void startDownload(Context context, ActivityPlugin plugin);
}
