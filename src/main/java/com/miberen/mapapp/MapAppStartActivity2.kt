/*
 * Runs the app's start screen: it mirrors a StartViewModel's progress, status text and start state
 * on screen, and it reacts to each state with dialogs or the next startup step. On a fresh launch
 * it either shows a license fragment first or asks the view model to continue startup. An Ok state
 * leads to billing setup, and a successful billing setup launches the map activity and finishes
 * this one. Dialog, folder-selection and permission callbacks are routed by the integer action
 * codes in the companion object. Those codes are put in each dialog's "action" argument and come
 * back through the callbacks.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.model.AGeoPoint
import app.dialogs.CacheRootSelectionDialogFragment
import app.dialogs.ConfirmDialog
import dialogs.ImportTaskFragment
import app.util.AppLog
import app.util.DialogHelper
import app.util.ThemeHelper
import java.io.File

/**
 * Start activity that prepares the app and launches the map activity.
 */
class MapAppStartActivity2 :
    FragmentActivity(),
    ConfirmDialog.Callback,
    LicenseDialogCallback,
    CacheRootSelectionDialogFragment.FolderSelectListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

    private val viewModel: StartViewModel by viewModels()

    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView
    /**
     * Looked up again on every access, so onCreate copies it into a local once.
     */
    private val defaultPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        val defaultPrefs = defaultPrefs

        // Theme work runs before super.onCreate so that the night mode or theme is in place when
        // the window and views are built. Phones are always forced to the light mode, and only
        // tablets follow the stored theme preference.
        if (!ThemeHelper.isTablet(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            ThemeHelper.applyThemePreference(defaultPrefs)
        }


        super.onCreate(savedInstanceState)

        AppLog.init(applicationContext)

        // The recovery flag comes from the launching intent and is later passed on to the map
        // activity.
        viewModel.setRecoveryMode(intent.getBooleanExtra("recovery_mode", false))

        setContentView(R.layout.activity_start2)

        // The bar starts at 1 of 10 so that it shows some progress before the view model publishes
        // its own values.
        prgBar = findViewById<ProgressBar>(R.id.progress_bar).apply {
            max = 10
            progress = 1
        }
        prgStatusTV = findViewById(R.id.status_txt)

        viewModel.progress.observe(this) {
            prgBar.progress = it
        }
        viewModel.status.observe(this) {
            prgStatusTV.text = it
        }
        // Each state the view model emits is handled once per observation. This includes states
        // re-delivered after a configuration change, because the observers are registered on every
        // onCreate.
        viewModel.state.observe(this) {
            handleStartResult(it)
        }

        // Startup is only kicked off on a fresh creation. After a recreation, the retained view
        // model and the re-added fragments carry on instead.
        if (savedInstanceState == null) {
            // The license is required until onLicenseAccepted has stored "lic.accepted".
            viewModel.setLicenseRequired(!defaultPrefs.getBoolean("lic.accepted", false))

            if (viewModel.isFirstStart()) {
                /* on first start show the license */
                supportFragmentManager.also { fm ->
                    val licenseDialog = LicenseDialogFragment()
                    // The license fragment opens on its EU ads consent tab only when the resource
                    // flag is set and the provider returns a non-null updater. This path commits
                    // allowing state loss and returns early, which skips the plain commit below.
                    if (resources.getBoolean(R.bool.show_eu_ads_consent)) {
                        val layerProvider = MapAppSpecificsProvider.get(applicationContext)
                        if (layerProvider.createUpdater(applicationContext) != null) {
                            val args = Bundle().apply {
                                putBoolean("euAdsConsentTab", true)
                            }
                            licenseDialog.arguments = args

                            fm.beginTransaction()
                                .add(R.id.lic_container, licenseDialog, "lic")
                                .commitAllowingStateLoss()
                            return
                        }
                    }
                    fm.beginTransaction()
                        .add(R.id.lic_container, licenseDialog, "lic")
                        .commit()
                }
            } else {
                // When no license needs showing, startup continues straight away, and its outcome
                // arrives through the state observer.
                viewModel.continueStartup()
            }
        }
    }

    /**
     * Start the setup for the billing service.
     */
    private fun startBillingSetup() {
        // Billing setup is the last gate before the map activity is launched.
        val layerProvider = MapAppSpecificsProvider.get(this)
        val billing = layerProvider.createOverlay(application)
        if (billing.isBillingAvailable(this)) {
            billing.initialize(application, object : BillingTypes.InitListener {
                override fun onInitResult(initResult: BillingTypes.InitResult) {
                    // The init result arrives asynchronously and may come after the activity has
                    // begun finishing, so it is then ignored.
                    if (!isFinishing) {
                        AppLog.log("IAB setup finished with state $initResult")
                        if (initResult.status != BillingTypes.InitResult.Status.ERROR) {
                            // Any status other than ERROR counts as usable and launches the map.
                            startMainActivity()
                        } else {
                            val dlg = ConfirmDialog()
                            val args = Bundle()
                            args.putString("title", getString(R.string.warning))
                            args.putString("msg", initResult.message)
                            args.putString("bt.pos.txt", getString(R.string.ok))
                            args.putString("bt.neg.txt", getString(R.string.exit))
                            args.putInt("action", ACTION_BILLING_CLASS_ERROR)
                            dlg.arguments = args
                            // With this action code, OK (positive) finishes the activity, and the
                            // button labelled exit (negative) runs startBillingSetup again.
                            DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
                        }
                    }
                }
            })
        } else {
            val dlg = ConfirmDialog()
            val args = Bundle()
            args.putString("title", getString(R.string.warning))
            args.putString("msg", getString(R.string.msg_play_not_available))
            args.putString("bt.pos.txt", getString(R.string.ok))
            // The dialog is marked not cancelable and has only the OK button, so its positive
            // action (finish) is the only way out.
            args.putBoolean("dlg_cnc", false)
            args.putBoolean("bt.neg.visible", false)
            args.putInt("action", ACTION_BILLING_CLASS_ERROR)
            dlg.arguments = args
            DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
        }
    }

    /**
     * Only three states lead to an action. Any other state is ignored here.
     */
    private fun handleStartResult(result: StartViewModel.StartState) {
        when (result) {
            StartViewModel.StartState.WarningLowMemory -> {
                val dlg = ConfirmDialog()
                val args = Bundle()
                args.putString("title", getString(R.string.lowmem_title))
                args.putString("msg", getString(R.string.lowmem_msg))
                args.putString("bt.pos.txt", getString(R.string.ok))
                args.putString("bt.neg.txt", getString(R.string.exit))
                args.putInt("action", ACTION_WARN_LOW_MEMORY)
                dlg.arguments = args
                // OK goes on to billing setup, and exit finishes the activity.
                DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
            }

            StartViewModel.StartState.ErrorCacheDirNotWritable -> {
                // With a secondary storage dir, an import fragment is offered whose positive
                // action opens the cache root selection activity. Without one, the user picks a
                // cache root in a dialog.
                if (AppHelper.getSecondaryStorageDir(this) != null) {
                    val importFragment = ImportTaskFragment()
                    val args = Bundle()
                    args.putInt("action", ACTION_IMPORT_EXT2INT_2)
                    args.putString("bt.neg.txt", getString(R.string.exit))
                    args.putString("bt.pos.txt", getString(R.string.rArg))
                    importFragment.arguments = args
                    supportFragmentManager.beginTransaction()
                        .add(importFragment, "dialog").commitAllowingStateLoss()
                } else {
                    showCacheRootDialog()
                }
            }

            StartViewModel.StartState.Ok -> {
                startBillingSetup()
            }

            else -> {}
        }
    }

    private fun showCacheRootDialog() {
        val f = CacheRootSelectionDialogFragment()
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme)
        // The tag must match the lookup in onRequestPermissionsResult, which resumes a pending
        // selection after the permission is granted.
        f.show(supportFragmentManager, "dlg.cache_root")

    }

    private fun openCacheRootSelection() {
        Intent(this, CacheRootSelectionActivity::class.java).also {
            startActivity(it)
        }
        // Finishing here hands startup over to the selection activity.
        finish()
    }

    private fun startMainActivity() {
        // Debug mode is reset on every launch and only turned back on for recovery mode.
        AppHelper.setDebugMode(false)

        /* start the MapActivity */
        val layerProvider = MapAppSpecificsProvider.get(this)
        val launchIntent = Intent(this, layerProvider.getMapActivityClass())
        if (viewModel.isFirstStart()) {
            launchIntent.putExtra("frst.strt", true)
        }
        if (viewModel.isRecoveryMode()) {
            AppHelper.setDebugMode(true)
            launchIntent.putExtra("recovery_mode", true)
        }
        val intentAction = intent.action
        // A recognised intent action is forwarded as "as_action", and in that case the intent's
        // data URI is not examined.
        if (intentAction != null && ActionNamesHolder.INSTANCE.getActionNames()
                .contains(intentAction)
        ) {
            launchIntent.putExtra("as_action", intentAction)
        } else {
            intent.data?.also { data ->
                if (data.scheme?.startsWith("geo") == true) {
                    val locStr = data.toString()
                    AppLog.log("intent geo: $locStr")
                    if (locStr.length > 4) {
                        val coords = locStr.substring(4).split(',')
                        if (coords.size >= 2) {
                            try {
                                launchIntent.putExtra(
                                    "map_start_location", AGeoPoint(
                                        coords[0].toDouble(),
                                        coords[1].substringBefore('?').substringBefore(';').toDouble()
                                    )
                                )
                            } catch (e: Exception) {
                                // A value that cannot be parsed is only logged, and the map then
                                // starts without a start location.
                                AppLog.logErrorTagged(e)
                            }

                        }
                    }
                } else {
                    // For other URIs, a host ending in the vendor domain with "gopro" anywhere in
                    // the path adds the go-pro deep-link extra.
                    data.host?.also { host ->
                        if (host.endsWith("mapvendor.example")) {
                            data.path?.also { path ->
                                if (path.contains("gopro")) {
                                    AppLog.log("Go Pro Deep Link")
                                    launchIntent.putExtra(
                                        "dl_go_pro", "gopro"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // This activity finishes right after the launch, so pressing back from the map does not
        // return here.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(launchIntent)
        finish()
    }

    /**
     * Only the billing error code finishes the activity, and every other code is ignored.
     */
    fun onDialogAction(actionCode: Int) {
        if (actionCode == ACTION_BILLING_CLASS_ERROR) {
            finish()
        }
    }

    fun onCancelled() {
        finish()
    }

    /**
     * This method is called by the [CacheRootSelectionDialogFragment]
     * when the user has selected a root to be used.
     */
    override fun folderSelected(cacheRoot: File) {
        // The chosen root and the fact that it came from the list are saved before startup is
        // retried, so the retry can read them.
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }

        // Startup runs again, and its new state comes back through the state observer.
        viewModel.continueStartup()
    }

    fun onDialogNeutral(actionCode: Int) {
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            // Action code 2 is handled the same way as ACTION_IMPORT_EXT2INT_2.
            ACTION_WARN_LOW_MEMORY, 2, ACTION_IMPORT_EXT2INT_2 -> finish()
            ACTION_BILLING_CLASS_ERROR -> startBillingSetup()
        }
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            ACTION_WARN_LOW_MEMORY -> startBillingSetup()
            ACTION_BILLING_CLASS_ERROR -> finish()

            // Both codes open the full cache root selection activity, which finishes this one.
            2, ACTION_IMPORT_EXT2INT_2 -> openCacheRootSelection()

            ACTION_PLS_GRANT_CACHE -> {
                val perms = Array(1) { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                // The action code is reused as the permission request code, so the result can be
                // matched to ACTION_PLS_GRANT_CACHE.
                ActivityCompat.requestPermissions(this, perms, actionCode)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A denial, or an empty result such as from a cancelled request, finishes the activity
        // whatever the request code was.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == ACTION_PLS_GRANT_CACHE) {
                val dlg = supportFragmentManager.findFragmentByTag("dlg.cache_root")
                if (dlg != null) {
                    (dlg as CacheRootSelectionDialogFragment).selectPendingItem()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Accepting the license does not continue startup directly. Startup resumes only after a cache
     * root has been chosen through folderSelected.
     */
    override fun onLicenseAccepted() {
        defaultPrefs.edit { putBoolean("lic.accepted", true) }
        showCacheRootDialog()
    }

    /**
     * These values are put in the "action" arguments of dialogs and come back in the dialog
     * callbacks, and 17 doubles as a permission request code.
     */
    companion object {

        private const val ACTION_WARN_LOW_MEMORY = 1
        private const val ACTION_PLS_GRANT_CACHE = 17
        private const val ACTION_BILLING_CLASS_ERROR = 5

        private const val ACTION_IMPORT_EXT2INT_2 = 3
    }
}
