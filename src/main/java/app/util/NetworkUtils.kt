package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Network state checks.
 */
object NetworkUtils {

    private fun connectivityManager(ctx: Context): ConnectivityManager? =
        ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * `true` if an active network is connected.
     */
    @JvmStatic
    fun isConnected(ctx: Context): Boolean {
        val info = connectivityManager(ctx)?.activeNetworkInfo ?: return false
        return info.isConnected
    }

    /**
     * `true` if the active network has internet access.
     */
    @JvmStatic
    fun isOnline(ctx: Context): Boolean {
        val cm = connectivityManager(ctx) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps != null) return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        return isConnected(ctx)
    }

    @JvmStatic
    fun isNetworkAvailable(ctx: Context): Boolean = isOnline(ctx)

    @JvmStatic
    fun isAvailable(ctx: Context): Boolean = isOnline(ctx)

    /**
     * `true` if the user restricted background data for this app on a metered network.
     */
    @JvmStatic
    fun isRestricted(ctx: Context): Boolean {
        val cm = connectivityManager(ctx) ?: return false
        return cm.isActiveNetworkMetered &&
                cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    /**
     * `true` if downloads are allowed on the active network (connected and not roaming).
     */
    @JvmStatic
    fun isAllowed(ctx: Context): Boolean {
        val info = connectivityManager(ctx)?.activeNetworkInfo ?: return false
        return info.isConnected && !info.isRoaming
    }
}
