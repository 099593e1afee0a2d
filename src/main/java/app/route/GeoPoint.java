package app.route;

/** A point on the WGS84 ellipsoid: what tracks, waypoints, routes and the map share. */
public interface GeoPoint {
    double getLatitude();

    double getLongitude();

    float getAltitude();

    boolean hasAltitude();

    long getTime();

    boolean hasTime();
}
