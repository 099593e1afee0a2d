package app.util

import android.content.Context
import android.os.Build
import com.miberen.mapapp.AppResources2

/**
 * Simple helper to fetch device information from builds info fields.
 */
object DeviceInfo {

    /**
     * The device manufacturer.
     */
    val manufacturer: String = Build.MANUFACTURER

    /**
     * The device model.
     */
    val model: String = Build.MODEL

    /**
     * The device SDK version.
     */
    val sdkVersion: Int = Build.VERSION.SDK_INT

    /**
     * The release value.
     */
    val release: String = Build.VERSION.RELEASE

    /**
     * The ABI.
     */
    val abi: String = Build.SUPPORTED_ABIS[0]

    /**
     * Collected description for the Android and hardware on which the app is running.
     */
    val description: String = "Android $release ($sdkVersion), $abi"


    /**
     * Build [Pair] with device info name/values.
     */
    fun buildInfo(
        ctx: Context,
        addAppInfo: Boolean
    ): Pair<List<String>, List<String>> {
        val names = arrayListOf(
            ctx.getString(AppResources2.StringRes.manufacturer),
            ctx.getString(AppResources2.StringRes.model),
            ctx.getString(AppResources2.StringRes.system_info)
        )

        // Same order as names: the entry at each index of both lists belongs together.
        val values = arrayListOf(manufacturer, model, description)

        // App entries use fixed labels, not string resources, so they are not translated.
        if (addAppInfo) {
            val pckInfo = ctx.applicationInfo
            names.add("PackageName")
            values.add(pckInfo.packageName)
            names.add("TargetSDKVersion")
            values.add(pckInfo.targetSdkVersion.toString())
        }

        // First holds the names, second the values; both lists always have the same length.
        return Pair(names, values)
    }

    /**
     * Formatted information.
     */
    fun format(separator: String = "\n"): String =
        "${manufacturer}$separator${model}$separator$description"

    /**
     * Uses the default newline separator, so the text spans three lines.
     */
    override fun toString(): String = format()
}
