/*
 * Builds altitude labels, one chosen from location-provider and preference settings and one naming
 * an altitude's reference system.
 */
package app.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.model.Altitude
import com.miberen.mapapp.R.string as StringRes

object AltitudeLabels {
    /**
     * Gives the MSL label when the stored provider id differs from the default and that provider
     * reports MSL altitudes, or when pkey_ts_alts_in_msl is true; otherwise it gives the plain
     * label. A missing provider preference counts as the default id.
     */
    fun getAltitudeLabel(ctx: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val lpId = prefs.getString("location_provider_typeid", "ALocationProviderALM")
        val lpBasedOnGoogleServices = lpId != "ALocationProviderALM"
        return if (lpBasedOnGoogleServices && AppHelper.getLocationProviderInstance(ctx).altitudeReference == AltitudeReference.MSL) {
            ctx.getString(ResourceIds2.altitudeMslLabel)
        } else {
            val pkeyAltsInMSL = prefs.getBoolean("pkey_ts_alts_in_msl", false)
            if (pkeyAltsInMSL) {
                ctx.getString(ResourceIds2.altitudeMslLabel)
            } else {
                ctx.getString(ResourceIds2.altitudeLabel)
            }
        }
    }

    fun formatAltitude(ctx: Context, altitude: Altitude): String {
        return "${ctx.getString(StringRes.altitude)} (${altitude.getRefSystem().getDisplayName(ctx)})"
    }
}
