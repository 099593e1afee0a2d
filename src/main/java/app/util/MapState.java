/*
 * Mutable holder for map view and tracking state: zoom, bearing, tilt, centre point, altitude,
 * speed, timestamp, distance from start and several mode flags. Every setter stores its argument
 * as given, with no range checks or normalisation. Numbers therefore start at zero and flags at
 * false until callers set them.
 */
package app.util;

import com.miberen.mapapp.model.AGeoPoint;

public final class MapState {

    private float zoom;
    private double bearing;
    private double tilt;
    /**
     * Created once at latitude and longitude zero and never reassigned. setPosition hands new
     * coordinates to its set method, so getCenter keeps returning this same object.
     */
    private AGeoPoint center = new AGeoPoint(0.0, 0.0);
    private double altitude;
    private boolean animated;
    private boolean locked;
    /**
     * Plain flag with no logic attached here; callers decide when to raise and clear it.
     */
    private boolean dirty;
    private boolean tracking;
    private boolean enabled;
    private double speed;
    private long timestamp;
    private double distanceFromStart;

    public final float getZoom() {
        return this.zoom;
    }

    public final double getBearing() {
        return this.bearing;
    }

    public final double getTilt() {
        return this.tilt;
    }

    public final AGeoPoint getCenter() {
        return this.center;
    }

    public final boolean getLocked() {
        return this.locked;
    }

    public final boolean getAnimated() {
        return this.animated;
    }

    public final boolean getDirty() {
        return this.dirty;
    }

    public final boolean getTracking() {
        return this.tracking;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final double getDistanceFromStart() {
        return this.distanceFromStart;
    }

    public final void setDistanceFromStart(double distanceFromStart) {
        this.distanceFromStart = distanceFromStart;
    }

    public final double getSpeed() {
        return this.speed;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Updates the centre and altitude together, while leaving speed, timestamp and the flags
     * untouched.
     */
    public final void setPosition(double latitude, double longitude, double altitude) {
        this.center.set(latitude, longitude);
        this.altitude = altitude;
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public final void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public final void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public final void setTilt(double tilt) {
        this.tilt = tilt;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setSpeed(double speed) {
        this.speed = speed;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
