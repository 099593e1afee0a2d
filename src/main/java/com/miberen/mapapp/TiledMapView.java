/*
 * Defines a tile-based map view: adding and ordering layers, turning screen points into geographic
 * coordinates and back, zooming, panning and rendering into a bitmap. init supplies the context, a
 * file, the base tiled layer, a callback and the starting center and zoom. The nested DefaultArgs
 * helpers fill in default arguments. Each helper reads a bit mask whose set bits mark the
 * parameters to replace, then calls the matching interface method. A non-null final argument
 * always makes a helper throw UnsupportedOperationException.
 */
package com.miberen.mapapp;

import app.route.FloatPoint;
import app.route.GeoPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;

import com.miberen.mapapp.layers.MapLayer;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox84;

import java.io.File;
import java.util.List;

public interface TiledMapView {

    public enum OverlayLevel {
        GROUND,
        TOPMOST
    }

    void addLayer(MapLayer mapLayer);

    /**
     * The OverlayLevel argument picks GROUND or TOPMOST as the placement for the added layer.
     */
    void addLayerAt(MapLayer mapLayer, OverlayLevel overlayLevel);

    boolean removeLayer(MapLayer mapLayer);

    void clearLayers();

    void drawOnBitmap(Bitmap bitmap, int width, int height, float scale, List<? extends Class<?>> excludedLayerClasses);

    float getBaseScale();

    float getHeading();

    AGeoPoint getMapCenter(AGeoPoint aGeoPoint);

    List<MapLayer> getMapOverlays();

    float getMapRotation();

    double getMetersPerPixel();

    float getOverZoomFactor();

    int getPendingRequestsCount();

    TiledMapLayer getTiledMapLayer();

    TiledMapLayer getTiledOverlay();

    int getUniqueTileZoomLevel();

    List<MapLayer> getViewOverlays();

    int getZoomLevel();

    int getZoomLevelAdjustedToESPGS3857();

    int getZoomLevelForBox(BBox84 bBox84);

    BBox84 getVisibleBoundingBox(BBox84 bBox84);

    void init(Context context, File file, TiledMapLayer tiledMapLayer, TileMapViewCallback tileMapViewCallback, double centerLat, double centerLon, int zoomLevel);

    // Helpers that fill in the default arguments of the interface methods.
    public abstract class DefaultArgs {
        /**
         * Bit 1 marks the box as omitted, and a new empty BBox84 is then passed to
         * getVisibleBoundingBox.
         */
        public static BBox84 getVisibleBoundingBox$default(TiledMapView tiledMapView, BBox84 bBox84, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            }
            if ((i & 1) != 0) {
                bBox84 = new BBox84();
            }
            return tiledMapView.getVisibleBoundingBox(bBox84);
        }

        /**
         * With bit 1 set, a new AGeoPoint at latitude 0 and longitude 0 replaces the caller's
         * argument.
         */
        public static AGeoPoint getMapCenter$default(TiledMapView tiledMapView, AGeoPoint aGeoPoint, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            }
            if ((i & 1) != 0) {
                aGeoPoint = new AGeoPoint(0.0d, 0.0d);
            }
            return tiledMapView.getMapCenter(aGeoPoint);
        }

        /**
         * Mask bits follow parameter position, starting at bit 1 for the first. Bits 16, 32 and 64
         * therefore stand for the fifth to seventh parameters (centerLat, centerLon, zoom), each
         * defaulting to 0. For example, mask 96 keeps the given latitude but passes longitude 0.0
         * and zoom 0. The first four arguments have no default and are always passed through.
         */
        public static void init$default(TiledMapView tiledMapView, Context context, File file, TiledMapLayer tiledMapLayer, TileMapViewCallback tileMapViewCallback, double d2, double d3, int i, int i2, Object obj) {
            double d4;
            double d5;
            int i3;
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: init");
            }
            if ((i2 & 16) != 0) {
                d4 = 0.0d;
            } else {
                d4 = d2;
            }
            if ((i2 & 32) != 0) {
                d5 = 0.0d;
            } else {
                d5 = d3;
            }
            if ((i2 & 64) != 0) {
                i3 = 0;
            } else {
                i3 = i;
            }
            tiledMapView.init(context, file, tiledMapLayer, tileMapViewCallback, d4, d5, i3);
        }

        /**
         * Bits 4, 8 and 16 cover the third to fifth parameters: dx and dy default to 0 and redraw
         * to true. Mask 28 therefore moves to the given lat and lon with no offset and with redraw
         * on.
         */
        public static boolean moveMap$default(TiledMapView tiledMapView, double d2, double d3, float f, float f2, boolean z, int i, Object obj) {
            float f3;
            float f4;
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            }
            if ((i & 4) != 0) {
                f3 = 0.0f;
            } else {
                f3 = f;
            }
            if ((i & 8) != 0) {
                f4 = 0.0f;
            } else {
                f4 = f2;
            }
            if ((i & 16) != 0) {
                z = true;
            }
            return tiledMapView.moveMap(d2, d3, f3, f4, z);
        }

        /**
         * With bit 1 set, null is passed as the point to zoomIn.
         */
        public static boolean zoomIn$default(TiledMapView tiledMapView, FloatPoint floatPoint, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomIn");
            }
            if ((i & 1) != 0) {
                floatPoint = null;
            }
            return tiledMapView.zoomIn(floatPoint);
        }

        /**
         * Same mask rule as zoomIn$default, but the call goes to zoomOut.
         */
        public static boolean zoomOut$default(TiledMapView tiledMapView, FloatPoint floatPoint, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomOut");
            }
            if ((i & 1) != 0) {
                floatPoint = null;
            }
            return tiledMapView.zoomOut(floatPoint);
        }
    }

    void invalidate();

    void invalidateRect(Rect rect);

    boolean isBusy();

    boolean isReady();

    boolean isRunning();

    boolean isZoomLevelValid(int zoom);

    boolean moveMap(double lat, double lon, float dx, float dy, boolean redraw);

    void moveLayerToTop(MapLayer mapLayer);

    void panBy(double dx, double dy);

    FloatPoint locationToPoint(Location location, FloatPoint floatPoint);

    FloatPoint projectPoint(GeoPoint geoPoint, FloatPoint floatPoint);

    FloatPoint zoomAt(double lat, double lon, FloatPoint reuse, boolean shift);

    boolean zoomOut(FloatPoint floatPoint);

    AGeoPoint screenToGeo(float x, float y, AGeoPoint reuse);

    void recalculate();

    void refresh();

    void reset();

    void setDoDraw(boolean doDraw);

    void setMapCenter(GeoPoint geoPoint);

    void setTiledMapLayer(TiledMapLayer tiledMapLayer);

    boolean zoomIn(FloatPoint floatPoint);

    /**
     * The box is given in north, west, south, east order; the two FloatPoint arguments follow the
     * box, ahead of the shift flag.
     */
    boolean zoomToBox(double north, double west, double south, double east, FloatPoint reuse0, FloatPoint reuse1, boolean shift);
}
