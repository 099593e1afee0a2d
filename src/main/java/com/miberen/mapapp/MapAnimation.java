/*
 * Base for timed map animations: each records its start time when constructed, and subclasses
 * apply progress in applyElapsed, given the milliseconds elapsed since that start. The map surface
 * is attached afterwards through setMapSurface and is null until then.
 */
package com.miberen.mapapp;

import android.view.animation.AccelerateDecelerateInterpolator;

public abstract class MapAnimation {
    private final long durationMs;
    private final long startTime;
    private final Object target;
    private final AccelerateDecelerateInterpolator interpolator;
    private ScreenTileMapView2 mapSurface;
    private final Object listener;

    public abstract void applyElapsed(long elapsedSinceStart);

    public MapAnimation(long durationMs, Object target, Object listener) {
        this.durationMs = durationMs;
        this.target = target;
        this.listener = listener;
        // Wall-clock time at construction, so elapsed time counts from object creation, not from
        // when the animation first runs.
        this.startTime = System.currentTimeMillis();
        this.interpolator = new AccelerateDecelerateInterpolator();
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final Object getTarget() {
        return this.target;
    }

    public final AccelerateDecelerateInterpolator getInterpolator() {
        return this.interpolator;
    }

    public final ScreenTileMapView2 getMapSurface() {
        return this.mapSurface;
    }

    public final void setMapSurface(ScreenTileMapView2 screenTileMapSurfaceView) {
        this.mapSurface = screenTileMapSurfaceView;
    }
}
