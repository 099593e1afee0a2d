package com.miberen.mapapp;

import com.miberen.mapapp.manager.DbLayerManager;

/**
 * Host of one or more map views, addressed by view id.
 */
public interface MapHost {

    /**
     * Get the id of the currently active overlay.
     *
     * @param viewId The view id to query.
     * @return The id.
     */
    long getActiveTiledOverlayId(int viewId);

    /**
     * Add a new overlay to the given map view.
     *
     * @param li   The layer used to construct the overlay.
     * @param viewId The view id to add the overlay to.
     */
    boolean addOverlayLayer(DbLayerManager.LayerInfo li, int viewId);

    /**
     * @param li     The layer info instance.
     * @param viewId The view to query.
     * @return True or false, depending if the layer is currently added to the map view.
     */
    boolean isLayerVisible(DbLayerManager.LayerInfo li, int viewId);

    /**
     * Get a tiled map view.
     *
     * @param viewId The view to query.
     * @return The tiled map view.
     */
    TiledMapView getMapView(int viewId);

    /**
     * Get the overlay manager.
     *
     * @param viewId The view to query.
     * @return The {@link MapOverlayManager} instance.
     */
    MapOverlayManager getOverlayManager(int viewId);

    /**
     * @param viewId The view to work on.
     */
    boolean onDialogClosed(int viewId);

    /**
     * Set the active overlay.
     *
     * @param viewId The view to work on.
     */
    void setActiveOverlay(int viewId);

    /**
     * Get the id of the overlay at the given index.
     *
     * @param idx The index to query.
     * @return The id.
     */
    long getOverlayIdAt(int idx);

    /**
     * Removes the overlay with the given overlay id.
     *
     * @param overlayId The id to look for.
     */
    void removeTiledOverlay(int overlayId);

    /**
     * The no-argument overloads all pass -1 as the view id. Which view that selects is left to the
     * implementing host.
     */
    default TiledMapView getMapView() { return getMapView(-1); }

    default MapOverlayManager getOverlayManager() { return getOverlayManager(-1); }

    default boolean onDialogClosed() { return onDialogClosed(-1); }

    default long getActiveTiledOverlayId() { return getActiveTiledOverlayId(-1); }

    /**
     * Helpers taking a bit mask of omitted arguments. Bit 1 marks viewId; when it is set, -1
     * replaces the passed id. A non-null last argument always throws.
     */
    abstract class MapHostDefaults {
        public static boolean onDialogClosedDefault(MapHost mh, int viewId, int i, Object obj){
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onDialogClosed");
            }
            // For example, i = 1 turns any passed viewId into -1.
            if((i & 1) != 0){
                viewId = -1;
            }
            return mh.onDialogClosed(viewId);
        }

        public static MapOverlayManager getOverlayManagerDefault(MapHost mh, int viewId, int i, Object obj){
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getOverlayManager");
            }
            if ((i & 1) != 0) {
                viewId = -1;
            }
            return mh.getOverlayManager(viewId);
        }

        public static TiledMapView getMapViewDefault(MapHost mh, int viewId, int i, Object obj){
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapView");
            }
            if ((i & 1) != 0) {
                viewId = -1;
            }
            return mh.getMapView(viewId);
        }

        public static long getActiveTiledOverlayIdDefault(MapHost mh, int viewId, int i, Object obj){
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getActiveTiledOverlayId");
            }
            if ((i & 1) != 0) {
                viewId = -1;
            }
            return mh.getActiveTiledOverlayId(viewId);
        }
    }
}
