/*
 * Gives other code named constants for resource ids, each equal to the R field named on its line,
 * grouped loosely by the screens noted in the comments. Some names share one id: is_tablet,
 * boolTabletLayout, boolTablet and isTablet all resolve to R.bool.is_tablet. The nested StringRes
 * and ColorRes objects keep string and colour ids apart from the top-level bool and drawable ids.
 */
package com.miberen.mapapp

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources {
    const val is_tablet = R.bool.is_tablet
    /**
     * Same id as is_tablet; changing R.bool.is_tablet affects every alias of it.
     */
    const val boolTabletLayout = R.bool.is_tablet
    const val requestDirectly = R.bool.requestDirectly
    const val batteryPromptEnabled = R.bool.batteryPromptEnabled
    const val ads_consent_enabled = R.bool.ads_consent_enabled
    const val report_usage = R.bool.report_usage
    const val permissionRationaleDialog = R.bool.permissionRationaleDialog
    const val navigationOnRouteStart = R.bool.navigationOnRouteStart
    const val featureEnabled = R.bool.featureEnabled
    const val is_landscape = R.bool.is_landscape
    const val largeScreen = R.bool.largeScreen
    const val boolTablet = R.bool.is_tablet
    const val boolDataProtection = R.bool.boolDataProtection
    const val show_header_hint = R.bool.show_header_hint // stop locations

    /**
     * Referenced as AppResources.StringRes.photo_import_failed; it is a different object from
     * AppResources2.StringRes.
     */
    object StringRes {
        const val photo_import_failed = R.string.photo_import_failed
    }
    // data fields
    const val fixed_font_size = R.bool.fixed_font_size
    const val isTablet = R.bool.is_tablet
    // View-based restore screen
    const val waypoint_photos_supported = R.bool.waypoint_photos_supported

    // generalize screen
    object ColorRes {
        const val map_marker_poi_bg = R.color.map_marker_poi_bg
    }
    // FlagResourceMapper
    const val iconPrimary = R.drawable.iconPrimary
    const val iconSecondary = R.drawable.iconSecondary
    const val iconDefault = R.drawable.iconDefault
    const val badgePrimary = R.drawable.badgePrimary
    const val badgeSecondary = R.drawable.badgeSecondary
    const val badgeDefault = R.drawable.badgeDefault
    const val tintPrimary = R.color.tintPrimary
    const val tintSecondary = R.color.tintSecondary
    const val tintDefault = R.color.tintDefault
    const val labelPrimary = R.string.labelPrimary
    const val labelSecondary = R.string.labelSecondary
    const val labelDefault = R.string.labelDefault
    const val summaryPrimary = R.string.summaryPrimary
    const val summarySecondary = R.string.summarySecondary
    const val summaryTertiary = R.string.summaryTertiary
    const val summaryYes = R.string.summaryYes
    const val summaryNo = R.string.summaryNo
    const val textPrimary = R.string.textPrimary
    const val textSecondary = R.string.textSecondary
    const val textDefault = R.string.textDefault
}
