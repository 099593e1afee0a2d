package com.miberen.mapapp;

/**
 * An interface getting called for general life-cycle events.
 */
public interface LifecycleCallbacks {

    /**
     * Called on start.
     */
    void onStart();

    /**
     * Called on stop.
     */
    void onStop();
}
