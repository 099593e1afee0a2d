/*
 * Stateless helpers that hide Android API-level differences: each method that needs it checks
 * Build.VERSION.SDK_INT and calls either the newer or the older platform call, so callers use one
 * signature on every version. The methods share no state. getVibrator and vibrate work as a pair:
 * the first obtains the system Vibrator and the second fires a one-shot pulse on it.
 */
package app.util

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Point
import android.graphics.PorterDuff
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button

object DeviceUtils {

    /**
     * Adds FLAG_IMMUTABLE with a bitwise or and keeps every bit already set. For example,
     * FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE.
     */
    fun withImmutableFlag(flag: Int): Int {
        return flag or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Returns the usable window size in pixels. From API 30 it takes the current window bounds and
     * subtracts the navigation bar insets, widened to the cutout's safe insets when a cutout
     * exists. Below 30 it falls back to the deprecated Display.getSize, which is why deprecation
     * warnings are suppressed.
     */
    @Suppress("DEPRECATION")
    fun getScreenSize(ctx: Context): Point {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size: Point
        if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = wm.getCurrentWindowMetrics()
            var windowInsets = windowMetrics.getWindowInsets()

            var insets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            val cutout = windowInsets.getDisplayCutout()
            if (cutout != null) {
                // Insets.max keeps the larger value per side, so a side covered by both the
                // navigation bar and a cutout is subtracted once, not twice.
                insets = Insets.max(
                    insets, Insets.of(
                        cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()
                    )
                )
            }

            // Opposite sides are summed. For example, a 1080x2400 window with a 48 px bottom bar
            // and an 80 px top cutout yields 1080x2272.
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom
            val b = wm.getCurrentWindowMetrics().getBounds()
            size = Point(b.width() - insetsWidth, b.height() - insetsHeight)
        } else {
            size = Point()
            wm.getDefaultDisplay().getSize(size)
        }
        return size
    }

    fun getVibrator(ctx: Context): Vibrator {
        // From Android 12 (S) the vibrator is the VibratorManager's default; older versions read
        // VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            return vibratorManager.defaultVibrator
        } else {
            return ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * Returns false for a null activity and for one that is finishing or already destroyed, and
     * true only when none of these hold.
     */
    fun isUsable(activity: Activity?): Boolean {
        if (activity == null) return false
        return !activity.isFinishing && !isActivityDestroyed(activity)
    }

    /**
     * True on API 24 (N) and below.
     */
    fun isLegacyApi(): Boolean {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
    }

    fun isActivityDestroyed(activity: Activity): Boolean {
        return activity.isDestroyed
    }

    fun registerReceiverCompat(
        ctx: Context, receiver: BroadcastReceiver?, intentFilter: IntentFilter, exported: Boolean = false
    ) {
        // if android device api version > 32, than it's important to set the registration receiver flag: Context.RECEIVER_EXPORTED
        // or Context.RECEIVER_NOT_EXPORTED depending on who will send the broadcast.
        // Usually NOT_EXPORTED (receives only broadcasts coming from this app) must be fine.
        if (Build.VERSION.SDK_INT >= 33) {
            // The flag decides whether broadcasts from other apps can reach the receiver; exported
            // is false unless the caller passes true.
            ctx.registerReceiver(receiver, intentFilter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Before API 33 no flag is passed, matching the older registerReceiver signature.
            ctx.registerReceiver(receiver, intentFilter)
        }
    }

    /**
     * Disabling tints the background grey with MULTIPLY and drops alpha to 0.3. Enabling clears
     * the filter and restores alpha 1, so each branch undoes the other. Both branches change the
     * button's background drawable as well as its enabled state.
     */
    fun setButtonEnabled(button: Button, enabled: Boolean) {
        if (!enabled) {
            button.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
            button.alpha = 0.3f
            button.setEnabled(false)
        } else {
            button.background.setColorFilter(null)
            button.alpha = 1f
            button.setEnabled(true)
        }
    }

    fun vibrate(vibrator: Vibrator, duration: Long = 50) {
        // On API 26 (O) and later it uses a one-shot effect at the default amplitude; older
        // versions call the duration-only vibrate. Duration is in milliseconds and defaults to 50.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
    }
}
