/*
 * Base type for an item drawn on the map. Subclasses must give its bounding box, style and zoom.
 * Label, snippet, URL and screen point default to null, and both zoom limits default to -1.
 */
package com.miberen.mapapp;

import android.graphics.Point;

import com.miberen.mapapp.model.BBox84;

public abstract class MapItem {
    public abstract BBox84 getBoundingBox();

    public String getLabel() {
        return null;
    }

    public int getMaxZoom() {
        return -1;
    }

    public int getMinZoom() {
        return -1;
    }

    public Point getScreenPoint() {
        return null;
    }

    public String getSnippet() {
        return null;
    }

    public abstract TileLayerFactory.LayerOption getStyle();

    public String getUrl() {
        return null;
    }

    public abstract int getZoom();
}
