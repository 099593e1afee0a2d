package app.util;

import com.miberen.mapapp.TileCoordinateConverter;

/**
 * Holds a tile coordinate converter and a geodesic calculator.
 */
public final class ResourceHolder {

    private final TileCoordinateConverter helper;

    private final GeodesicCalculator.VincentyGeodesic pool;

    /**
     * Both helpers are created once per holder instance.
     */
    public ResourceHolder() {
        helper = new TileCoordinateConverter();
        pool = new GeodesicCalculator.VincentyGeodesic();
    }
}
