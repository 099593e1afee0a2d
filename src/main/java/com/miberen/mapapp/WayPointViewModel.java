/*
 * Keeps a waypoint, a file, a URI and a flag in an AndroidX ViewModel, so they outlive
 * configuration changes; callers set each value separately.
 */
package com.miberen.mapapp;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.miberen.mapapp.model.WayPoint;

import java.io.File;

public final class WayPointViewModel extends ViewModel {

    private WayPoint wayPoint;

    private File file;

    private Uri uri;

    private boolean flag;

    public final File getFile() {
        return file;
    }

    public final WayPoint getWayPoint() {
        return wayPoint;
    }

    /**
     * Resets all four fields at once, returning the flag to false.
     */
    public final void clear() {
        wayPoint = null;
        file = null;
        uri = null;
        flag = false;
    }

    public final void setFlag(boolean f) {
        flag = f;
    }

    public final void setUri(Uri uri) {
        this.uri = uri;
    }

    public final void setFile(File f) {
        file = f;
    }

    public final void setWayPoint(WayPoint wp) {
        this.wayPoint = wp;
    }
}
