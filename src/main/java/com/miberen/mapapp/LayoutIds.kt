package com.miberen.mapapp

/** Layouts named under this holder; each refers to the R field of that layout. */
object LayoutIds {
    const val V11_BS_WP_INFO = R.layout.v11_bs_wp_info
    const val folderList = R.layout.folder_list
}
