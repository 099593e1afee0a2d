package com.miberen.mapapp

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object ResourceIds2 {
    const val authorityBase = R.string.authorityBase
    const val provider_authority_prefix = R.string.provider_authority_prefix
    const val appPackageName = R.string.appPackageName
    const val view_chooser_title = R.string.view_chooser_title
    const val share_title = R.string.share_title
    const val date_time = R.string.date_time
    const val notificationsRationaleRes = R.string.notificationsRationaleRes
    const val locationRationaleRes = R.string.locationRationaleRes
    const val backgroundLocationRationaleRes = R.string.backgroundLocationRationaleRes
    const val storageRationaleRes = R.string.storageRationaleRes
    const val titleCacheRoot = R.string.titleCacheRoot
    const val currentBadgeText = R.string.currentBadgeText
    const val storage_permission_title = R.string.storage_permission_title
    const val storage_permission_rationale = R.string.storage_permission_rationale

    // permission request codes (plain numbers: request codes must fit into 16 bits)
    const val notificationsRequestCode = 4801
    const val locationRequestCode = 4802
    const val storageRequestCode = 4803
}
