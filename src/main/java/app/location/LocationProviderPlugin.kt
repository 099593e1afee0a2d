package app.location

import android.content.Context

/**
 * The settings side of a location source: the preferences it adds to the location page (an XML resource,
 * -1 for none), its summary and icon there.
 */
interface LocationProviderPlugin {
    fun init(ctx: Context)
    fun getPrefsXmlRes(): Int
    fun getSummary(ctx: Context): String?
    fun getIconRes(ctx: Context): Int
}
