package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import com.miberen.mapapp.AppResources

object BatteryOptimizationHelper {

    private const val ACT_IGNORE_BATTERY_OPTIMIZATION_SETTINGS = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
    private const val ACT_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"

    /**
     * Check if an activity for the battery optimization settings is available.
     */
    private fun hasBatterySettings(context: Context): Boolean {
        val pm = context.packageManager
        val intent = Intent(ACT_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

        // resolveActivity returns null when nothing handles this action; a null packageManager
        // also counts as unavailable.
        return pm?.resolveActivity(intent, 0) != null
    }

    /**
     * Check if a battery optimization prompt should be shown, that is, if the necessary resources
     * are configured to display it.
     *
     * @param ctx The context to be used to check for display prompt.
     * @return `true` if a prompt is available to display, `false` otherwise.
     */
    fun shouldPromptBattery(ctx: Context): Boolean {
        return ctx.resources.getBoolean(AppResources.batteryPromptEnabled)
    }

    /**
     * Check if the app needs the "ignore battery optimization" exemption.
     *
     * @param ctx The context to be used for this check.
     * @return `true` if still on the battery optimization "list", `false` if already on the exemption list.
     */
    fun needsBatteryExemption(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Inverted: isIgnoringBatteryOptimizations is true once exempt, so true here means the app
        // is not exempt yet.
        return !pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * Request / Show the notification / dialog for ignoring battery optimizations
     * for this app.
     *
     * @param activity The activity to use for requesting the dialog.
     */
    fun requestBatteryExemption(activity: Activity) {
        val context = activity.applicationContext
        // The resource flag chooses between the per-app request dialog and the general settings
        // list.
        if (activity.resources.getBoolean(AppResources.batteryPromptEnabled)) {
            // ask user for the "ignore battery optimization" for our app
            try {
                val intent = Intent(ACT_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The request action needs this app's package as a package: URI to target it.
                intent.data = Uri.parse("package:" + context.packageName)
                activity.startActivity(intent)
            } catch (e: Exception) {
                // startActivity throws when no activity handles the intent; the failure is only
                // logged and no prompt is shown.
                logErrorTagged(e)
            }

        } else {
            // direct the user to the battery optimization settings
            if (hasBatterySettings(context)) {
                // Without a resolvable settings activity nothing is shown.
                try {
                    val intent = Intent(ACT_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    logErrorTagged(e)
                }

            }
        }
    }
}
