package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.miberen.mapapp.R

/**
 * Screen related helper functions.
 */
object ScreenHelper {

    /**
     * 0 means "not computed yet"; both values are kept for the life of the process.
     */
    private var cachedMinSize: Int = 0
    private var cachedDensity = 0f

    /**
     * Reads the current screen orientation and locks the screen to landscape/portrait mode.
     */
    private fun applyOrientation(activity: Activity) {
        // Only the unspecified, behind and user settings are replaced, so an orientation that is
        // already fixed stays. Square maps back to unspecified. An undefined orientation returns
        // without changing anything.
        activity.requestedOrientation = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND
            || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) when (activity.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Configuration.ORIENTATION_SQUARE -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> return
        }
        else activity.requestedOrientation
    }

    /**
     * Unlocks the screen orientation, if locked.
     */
    private fun unlockOrientation(activity: Activity) {
        // Clears any fixed orientation, including one set elsewhere, not only the lock from
        // applyOrientation.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Gets the full screen's bounds.
     *
     * @param ctx a Context
     * @return The rectangle of the full screen.
     */
    fun getScreenRect(ctx: Context): Rect {
        // Below API 30 the deprecated display size is used; from 30 on, the current window metrics
        // are used.
        if (Build.VERSION.SDK_INT < 30) {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            @Suppress("DEPRECATION")
            val display = wm.defaultDisplay
            val p = Point()
            @Suppress("DEPRECATION")
            display.getSize(p)
            // The origin stays at 0,0, so only width and height carry information.
            return Rect().also {
                it.right = p.x
                it.bottom = p.y
            }
        } else {
            val windowMetrics = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
            return windowMetrics.bounds
        }
    }

    fun getScreenLayoutSize(ctx: Context): Int =
       ctx.resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK).let {
                // Maps the masked size bucket to itself. Undefined or unlisted buckets give -1.
                when(it){
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> Configuration.SCREENLAYOUT_SIZE_LARGE
                    Configuration.SCREENLAYOUT_SIZE_NORMAL -> Configuration.SCREENLAYOUT_SIZE_NORMAL
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> Configuration.SCREENLAYOUT_SIZE_SMALL
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> Configuration.SCREENLAYOUT_SIZE_XLARGE
                    else -> -1
                }
            }

    /**
     * Get the screen's minimum size, the smaller one of width and height.
     * The value is cached after the first call.
     *
     * @param ctx a Context
     * @return The minimum size from the screen.
     */
    fun getScreenMinSize(ctx: Context): Int {
        // A measured size of 0 is never cached and is measured again on every call.
        if (cachedMinSize == 0) {
            cachedMinSize = if(Build.VERSION.SDK_INT < 30){
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                @Suppress("DEPRECATION")
                val display = wm.defaultDisplay
                val point = Point()

                @Suppress("DEPRECATION")
                display.getSize(point)

                minOf(point.x, point.y)
            } else {
                val windowMetrics = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
                val windowInsets = windowMetrics.bounds

                minOf(windowInsets.width(), windowInsets.height())
            }
        }
        return cachedMinSize
    }

    /**
     * Get the ratio of the screen's minimum size to a reference dimension.
     * The value is cached after the first call.
     *
     * @param ctx a Context
     * @return the ratio.
     */
    fun getDensityScale(ctx: Context): Float {
        if (cachedDensity == 0f) {
            cachedDensity = ctx.resources.getDimension(R.dimen.reference_screen_size)
            // Ratio of the smaller screen side to the reference dimension, both in pixels. 1080 px
            // against a 360 px reference gives 3.0.
            cachedDensity = getScreenMinSize(ctx) / cachedDensity
        }
        return cachedDensity
    }

    /**
     * This hides the software keyboard based on the given View property.
     *
     * @param ctx a Context
     * @param v a View where to reference from.
     */
    fun hideKeyboard(ctx: Context, v: View?) {
        val imm =
            ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (v != null) {
            // A null view does nothing, because there is no window token to hide from.
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        return
    }

    /**
     * Locks/unlocks the Screen; FALSE to unlock.
     *
     * @param activity the activity to lock/unlock the orientation.
     * @param lock lock or unlock the activity's orientation.
     */
    fun updateOrientationLock(activity: Activity?, lock: Boolean)  {
        // A null activity is ignored.
        if(activity == null) return
        if (lock) {
            applyOrientation(activity)
        } else {
            unlockOrientation(activity)
        }
    }
}
