package util

import android.content.Context

/**
 * Optional features of the screens. The walk along a recorded track (track details) is part of the app.
 */
object AppFeatures {
    fun isTrackWalkEnabled(ctx: Context?): Boolean = ctx != null
}
