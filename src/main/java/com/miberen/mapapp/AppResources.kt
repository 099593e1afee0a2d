package com.miberen.mapapp

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources {
    const val is_tablet = R.bool.is_tablet
    const val requestDirectly = R.bool.requestDirectly
    const val batteryPromptEnabled = R.bool.batteryPromptEnabled

    object StringRes {
        const val photo_import_failed = R.string.photo_import_failed
    }
}
