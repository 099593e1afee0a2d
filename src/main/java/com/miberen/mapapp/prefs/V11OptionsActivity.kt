/*
 * Hosts the main settings fragment and adds an options menu for system check, app settings, the
 * storage permission, cache folder choice, thumbnail deletion and resetting preferences. A cache
 * folder is chosen either through FileBrowseActivity, whose result arrives in onActivityResult, or
 * through CacheRootSelectionDialogFragment via folderSelected. Either path stores the candidate in
 * cacheRoot. A writable folder leads to a confirm dialog, then persistCacheRoot, then a restart
 * dialog whose positive button restarts the process. The dialogs report back through
 * onDialogPositive by action code, so cacheRoot must be set before persistCacheRoot runs.
 */
package com.miberen.mapapp.prefs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordPrefsListener
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.SystemCheckActivity
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.ProcessPhoenix
import app.dialogs.CacheRootSelectionDialogFragment
import app.dialogs.ConfirmDialog
import dialogs.ImportTaskFragment
import app.dialogs.MessageDialogFragment
import com.miberen.mapapp.R.string as CommonStrings
import app.settings.MainPrefsFragment as V11OptionsFragment
import app.util.AppLog
import app.util.FileUtils2
import app.util.PermissionHelper
import app.util.PhotoHelper
import java.io.File
import java.net.URI
import java.net.URISyntaxException

class V11OptionsActivity : PreferenceHostActivity(V11OptionsFragment()), CacheRootSelectionDialogFragment.FolderSelectListener, ConfirmDialog.Callback {

    companion object {
        /**
         * The storage permission request reuses 7 as its request code, and
         * onRequestPermissionsResult matches it against MENU_ID_PERM_WRITE_EXT_STORAGE.
         */
        private const val MENU_ID_RESET_PREFS = 1
        private const val MENU_ID_CUSTOM_PATH = 4
        private const val MENU_ID_SYSTEM_CHECK = 5
        private const val MENU_ID_APP_SETTINGS = 6
        private const val MENU_ID_PERM_WRITE_EXT_STORAGE = 7
        private const val MENU_ID_DELETE_THUMBS = 8
        private const val FILE_BROWSE_REQ_CODE = 22
        /**
         * The AC_ codes serve as dialog action codes for onDialogPositive and are also accepted as
         * request codes in onActivityResult.
         */
        private const val AC_STORE_CACHE_ROOT = 23
        private const val AC_RESTART_APP = 24
        private const val AC_FIX_DIR_STRUCT = 124
    }

    /**
     * The candidate cache folder. It is set by folderSelected or the browse result and read by the
     * confirm dialog and persistCacheRoot.
     */
    private var cacheRoot: File? = null

    private var activityHelper: CoordPrefsListener? = null

    private fun currentPreferences(): SharedPreferences? {
        val fm = supportFragmentManager
        // The non-null cast requires the settings fragment to be present under the tag
        // "pref_frag".
        val frag = fm.findFragmentByTag("pref_frag") as V11OptionsFragment
        return frag.getSharedPrefs()
    }

    override fun onNeutralAction(actionCode: Int) {}

    /**
     * This entry skips the file browser and the writability check and goes straight to
     * confirmation.
     */
    override fun folderSelected(cacheRoot: File) {
        this.cacheRoot = cacheRoot
        showCacheRootConfirmDialog()
    }

    fun onCancelAction(actionCode: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any result other than OK, including a cancel, is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            FILE_BROWSE_REQ_CODE -> {
                intent?.data?.let { uri ->
                    try {
                        // The returned URI string becomes a File; a URISyntaxException is only
                        // logged, and the confirm dialog is not shown.
                        val folder = File(URI(uri.toString()))
                        cacheRoot = folder
                        // A folder that is not writable goes to ImportTaskFragment with
                        // AC_FIX_DIR_STRUCT. A positive answer there leads to the restart dialog
                        // without storing the folder.
                        if (!FileUtils2.isDirWritable(folder)) {
                            val fm = supportFragmentManager
                            val frag = ImportTaskFragment().apply {
                                arguments = Bundle().apply {
                                    putString("path", folder.absolutePath)
                                    putInt("action", AC_FIX_DIR_STRUCT)
                                }
                            }
                            val tx = fm.beginTransaction()
                            // Any earlier "dialog" fragment is removed in the same transaction
                            // that shows the new one.
                            fm.findFragmentByTag("dialog")?.let { f -> tx.remove(f) }
                            frag.show(tx, "dialog")
                        } else {
                            showCacheRootConfirmDialog()
                        }
                    } catch (e: URISyntaxException) {
                        AppLog.logErrorTagged(e)
                    }
                }
            }
            AC_STORE_CACHE_ROOT -> persistCacheRoot()
            AC_RESTART_APP -> ProcessPhoenix.restart(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityHelper = CoordPrefsListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Its icon is chosen later in onPrepareOptionsMenu from the system check flag.
        val systemCheckItem = menu.add(Menu.NONE, MENU_ID_SYSTEM_CHECK, Menu.NONE, CommonStrings.system_check)
        systemCheckItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val appSettingsItem = menu.add(Menu.NONE, MENU_ID_APP_SETTINGS, Menu.NONE, ResourceIds2.app_settings)
        appSettingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Added only while the permission is missing; onResume invalidates the menu, so the item
        // disappears once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            val requestPermWriteExtStorage = menu.add(Menu.NONE, MENU_ID_PERM_WRITE_EXT_STORAGE, Menu.NONE, "Request write external storage permission")
            requestPermWriteExtStorage.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        menu.add(Menu.NONE, MENU_ID_CUSTOM_PATH, Menu.NONE, ResourceIds2.select_cache_folder)
        menu.add(Menu.NONE, MENU_ID_DELETE_THUMBS, Menu.NONE, ResourceIds2.delete_thumbs)
        menu.add(Menu.NONE, MENU_ID_RESET_PREFS, Menu.NONE, ResourceIds2.reset_prefs)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ID_SYSTEM_CHECK -> {
                startActivity(Intent(this, SystemCheckActivity::class.java))
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            MENU_ID_RESET_PREFS -> {
                val prefs = currentPreferences()
                // All keys are cleared first. setDefaultValues with readAgain true then rewrites
                // the defaults from main_prefs, even though they were applied before.
                prefs?.edit()?.let { editor ->
                    editor.clear()
                    editor.apply()
                }
                PreferenceManager.setDefaultValues(this, DimenResIds.main_prefs, true)
                return true
            }
            MENU_ID_APP_SETTINGS -> {
                PermissionHelper.openAppSettings(this)
                return true
            }
            MENU_ID_CUSTOM_PATH -> {
                // The browser opens at the current base cache directory.
                val currentPath = AppHelper.getBaseCacheDir(this)
                pickCacheFolder(currentPath.absolutePath)
                return true
            }
            MENU_ID_PERM_WRITE_EXT_STORAGE -> {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 7)
                return true
            }
            MENU_ID_DELETE_THUMBS -> {
                deleteThumbs()
                return true
            }
        }

        return false
    }

    private fun deleteThumbs() {
        val thumbsDir = PhotoHelper.getThumbsDir(this)

        // listFiles returns null when the directory is missing or unreadable; that case counts as
        // 0. The toast counts files found, whatever each delete returns.
        val files = thumbsDir.listFiles() ?: emptyArray()
        files.forEach { it.delete() }

        Toast.makeText(this, "${files.size} thumbs deleted", Toast.LENGTH_SHORT).show()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // When the flag is missing, it counts as false and the failed icon is shown.
        val systemCheckPassed = prefs.getBoolean("all_syschecks_passed", false)
        menu.findItem(MENU_ID_SYSTEM_CHECK)?.let { item ->
            if (systemCheckPassed) item.setIcon(DrawableRes.ic_syscheck_passed) else item.setIcon(DrawableRes.ic_syscheck_failed)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers empty results, which are ignored.
        if (grantResults.isEmpty()) {
            return
        }

        // Only one permission is requested, so only the first result is checked.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == MENU_ID_PERM_WRITE_EXT_STORAGE) {
            Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the menu on every return, so the permission item and the system check icon
        // match the current state.
        invalidateOptionsMenu()
    }

    override fun onDialogPositive(actionCode: Int, data: Intent?) {
        when (actionCode) {
            AC_STORE_CACHE_ROOT -> {
                persistCacheRoot()
            }
            AC_RESTART_APP -> {
                ProcessPhoenix.restart(this)
            }
            AC_FIX_DIR_STRUCT -> {
                showRestartDialog()
            }
        }
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {}

    /**
     * Reads the preferences through the "pref_frag" fragment, as currentPreferences does. The
     * store is applied asynchronously, then a toast shows the path and the restart prompt follows.
     */
    private fun persistCacheRoot() {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag("pref_frag") as V11OptionsFragment
        val prefs = frag.getSharedPrefs()
        val editor = prefs?.edit()

        editor?.let { ed ->
            ed.putString("sdcard.cache.root", cacheRoot!!.absolutePath)
            ed.apply()
        }

        Toast.makeText(this, cacheRoot!!.absolutePath, Toast.LENGTH_SHORT).show()
        showRestartDialog()
    }

    /**
     * Any previous "dlg" fragment is removed in its own committed transaction; the new dialog is
     * then shown under the same tag, so at most one such dialog is tracked.
     */
    private fun showDialog(frg: DialogFragment) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        val prev = fm.findFragmentByTag("dlg")
        prev?.let { tx.remove(it).commit() }
        frg.show(fm, "dlg")
    }

    private fun showCacheRootConfirmDialog() {
        val dlg = MessageDialogFragment()
        val b = Bundle()
        // The message is set only when a folder has been chosen.
        cacheRoot?.let { cacheRoot ->
            b.putString("msg", getString(ResourceIds2.confirm_cache_root_msg, cacheRoot.absolutePath))
        }

        b.putString("bt.pos.txt", getString(ResourceIds2.use_folder))
        // Passed back to onDialogPositive, which stores the folder.
        b.putInt("action", AC_STORE_CACHE_ROOT)
        dlg.arguments = b
        showDialog(dlg)
    }

    private fun pickCacheFolder(currentCachePath: String) {
        val i = Intent(this@V11OptionsActivity, FileBrowseActivity::class.java)
        // Start folder, pick attribute, title and hint are passed as extras; the chosen folder
        // returns under FILE_BROWSE_REQ_CODE.
        i.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        i.putExtra("start.dir", currentCachePath)
        i.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        i.putExtra("com.miberen.filebrowser.TITLETEXT", getString(ResourceIds2.select_cache_folder))
        i.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(ResourceIds2.select_cache_folder_hint))
        startActivityForResult(i, FILE_BROWSE_REQ_CODE)
    }

    /**
     * The user's choice from this dialog arrives in folderSelected.
     */
    fun showCacheModeDialog() {
        val dlg = CacheRootSelectionDialogFragment()
        val b = Bundle()
        b.putBoolean("cancel", true)
        b.putBoolean("show_no_automatic", true)
        b.putBoolean("allow_select_current", false)
        dlg.arguments = b
        dlg.show(supportFragmentManager, "dialog")
    }

    /**
     * The positive button triggers ProcessPhoenix.restart through AC_RESTART_APP; the negative
     * button does nothing, because onDialogNegative is empty.
     */
    fun showRestartDialog() {
        val dlg = MessageDialogFragment()
        val b = Bundle()
        b.putString("msg", getString(ResourceIds2.restart_required_msg))
        b.putString("bt.pos.txt", getString(ResourceIds2.restart_now))
        b.putString("bt.neg.txt", getString(ResourceIds2.later))
        b.putInt("action", AC_RESTART_APP)
        dlg.arguments = b
        showDialog(dlg)
    }

}
