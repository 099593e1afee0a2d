/*
 * Defines a queue of tile requests keyed by x, y and zoom level, with operations to activate,
 * flush, stop, cancel and shut it down, and to inspect what is still pending.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.util.Collection;

public interface PendingRequestQueue {
    CachedTile createRequest(Context context, TileDescriptor tileDescriptor);

    void cancelAll();

    void enqueueRequest(long x, long y, int zoomLevel);

    void flush();

    int getPendingRequestsCount();

    Collection getPendingRequests();

    boolean isIdle();

    void setActive(boolean active);

    void stopPendingRequests(boolean flag);

    void shutdown();

    public static abstract class DefaultArgs {
        // Calls stopPendingRequests, using false for the flag when bit 0 of the mask is set.
        public static void stopPendingRequests(PendingRequestQueue pendingRequestQueue, boolean flag, int defaultsMask, Object superMarker) {
            // A non-null superMarker marks a super call, which this helper rejects with
            // UnsupportedOperationException.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: stopPendingRequests");
            }
            if ((defaultsMask & 1) != 0) {
                flag = false;
            }
            // Without bit 0 of the mask set, the caller's flag passes through unchanged.
            pendingRequestQueue.stopPendingRequests(flag);
        }
    }
}
