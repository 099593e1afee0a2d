package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.util.AppLog
import app.util.FileUtils2
import app.util.ThemeHelper
import java.io.File

/**
 * The [Application] base implementation.
 *
 * @see [ThemeHelper]
 */
open class MapApplication : Application(), SharedPreferences.OnSharedPreferenceChangeListener {



    /**
     * Try to invoke the 'add map' dialog pre filled with information about a downloaded map file.
     *
     * @param ctx the context to use.
     * @param fileUri the Uri pointing to the map file
     */
    private fun openLocalRenderedMap(ctx: Context, fileUri: Uri) {
        val localFileName = FileUtils2.getPathFromUri(ctx, fileUri)
        AppLog.log("localFileName: $localFileName")
        // Without a resolvable path no dialog is opened.
        if (localFileName == null) {
            AppLog.logDebug("Unable to get the local path!!!")
            return
        }

        val f = File(localFileName)
        if (f.exists()) {
            val addMapDlg = Intent(ctx, AddLocalRenderedMapActivity::class.java)
            addMapDlg.putExtra("tc_classname", "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")
            addMapDlg.putExtra("fpath", f.absolutePath)
            // The context here is the application, not an activity, so the activity must be
            // started in a new task.
            addMapDlg.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(addMapDlg)
        }
    }


    // ++++ Download Handling +++++
    private inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without an action are dropped. Failed downloads are received but not acted
            // on.
            val action = intent.action ?: return

            when (action) {
                "ADOWNLOAD_COMPLETE" -> handleDownloadComplete(intent)
                "ADOWNLOAD_FAILED" -> {}
            }
        }
    }

    /**
     * Handles a completed download.
     *
     * @param intentLoc the [Intent] with the information about the downloaded resource.
     * @return *true* if the complete download has been handled; *false* otherwise.
     */
    protected open fun handleDownloadComplete(intentLoc: Intent): Boolean {
        // Without extras, or for content types other than "mapsforge", the download is reported as
        // not handled.
        val extras = intentLoc.extras ?: return false

        val ctid = extras.getString("contentTypeId")
        if ("mapsforge" == ctid) {
            val fileUri = Uri.parse(extras.getString("uriString"))
            openLocalRenderedMap(this, fileUri)
            return true
        }
        return false
    }
    // ---- Download Handling -----


    companion object {
    }


    override fun onCreate() {
        super.onCreate()
        // This is installed first, ahead of the remaining setup.
        com.miberen.mapapp.util.RecoveryExceptionHandler.install(this)

        if (ThemeHelper.isTablet(applicationContext)) {
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            ThemeHelper.applyThemePreference(defaultPrefs)
            // Only tablets listen for theme changes. Phones stay in light mode for the life of the
            // process.
            defaultPrefs.registerOnSharedPreferenceChangeListener(this)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // the units chosen in the units and formats settings
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            // The preferences hold these as strings. Missing, non-numeric or out-of-range values
            // (units outside 1..3, compass not 10 or 11) leave the formatter's current values
            // unchanged.
            getString("cb_units_list", null)?.toIntOrNull()?.takeIf { it in 1..3 }?.let { app.util.UnitFormatter.unitSystem = it }
            getString("cb_units_compass_list", null)?.toIntOrNull()?.takeIf { it == 10 || it == 11 }?.let { app.util.UnitFormatter.compassUnit = it }
        }

        val downloadIntentFilters = IntentFilter()
        downloadIntentFilters.addAction("ADOWNLOAD_COMPLETE")
        downloadIntentFilters.addAction("ADOWNLOAD_FAILED")
        LocalBroadcastManager.getInstance(this).registerReceiver(DownloadReceiver(), downloadIntentFilters)
    }

    /**
     * Only "app_theme" is handled, and a null preferences object is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences?, key: String?) {
        when (key) {
            "app_theme" -> {
                sharedPrefs?.apply {
                    ThemeHelper.applyThemePreference(this)
                }
            }
        }
    }

    /**
     * Release as much resources as possible.
     */
    override fun onTerminate() {
        // Provider resources are released before the framework teardown.
        MapAppSpecificsProvider.get(applicationContext).release()
        super.onTerminate()
    }
}
