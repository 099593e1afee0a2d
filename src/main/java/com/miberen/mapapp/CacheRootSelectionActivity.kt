/*
 * Hosts a dialog that picks a new cache root; on a choice it stores the path in the default shared
 * preferences and restarts the app from MapAppStartActivity2. The dialog is created only on a
 * first create; after a recreation the fragment manager restores the one already shown.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialogs.CacheRootSelectionDialogFragment
import java.io.File

/**
 * Lets the user choose another cache root (e.g. when the current one is not writable) and then
 * restarts the app through its start activity.
 */
class CacheRootSelectionActivity : FragmentActivity(), CacheRootSelectionDialogFragment.FolderSelectListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            val f = CacheRootSelectionDialogFragment()
            f.arguments = Bundle().apply {
                putBoolean("show_no_automatic", true)
                putBoolean("allow_select_current", false)
                putBoolean("cancel", true)
            }
            f.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme)
            f.show(supportFragmentManager, "dlg.cache_root")
        }
    }

    override fun folderSelected(dir: File) {
        // Both keys are written in one edit block before the restart is launched.
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("sdcard.cache.root", dir.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        startActivity(Intent(this, MapAppStartActivity2::class.java))
        // Closes this screen so it is not left beneath the restarted start activity.
        finish()
    }
}
