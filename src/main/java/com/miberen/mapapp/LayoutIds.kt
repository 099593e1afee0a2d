package com.miberen.mapapp

/** Layouts named under this holder; each refers to the R field of that layout. */
object LayoutIds {
    const val V11_BS_WP_INFO = R.layout.v11_bs_wp_info
    // timed multi-choice and copy-file dialogs
    const val dlgTimedMultiChoice = R.layout.dlg_timed_multi_choice
    const val multiChoiceListItem = R.layout.multi_choice_list_item
    const val dialogCopyFile = R.layout.dialog_copy_file
    const val folderList = R.layout.folder_list
}
