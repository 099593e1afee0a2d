/*
 * Shows the app's name, version, revision and build details, and offers entry points to the
 * privacy policy, the licenses, a system check and a system info dialog. onCreate fills the text
 * views once. The revision and build texts come from a ResourceBundle that the companion's init
 * block loads a single time for all instances. Menu items 16 and 17 are created in
 * onCreateOptionsMenu, get their icon in onPrepareOptionsMenu and are dispatched in
 * onOptionsItemSelected. Tapping the app icon repeatedly opens the same info dialog with debug
 * details included.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import dialogs.InfoDialogFragment
import com.miberen.mapapp.R.anim as AnimIds
import com.miberen.mapapp.R.string as LibStrings
import com.miberen.mapapp.R.string as SharedStrings
import com.miberen.mapapp.R.drawable as DrawableIds
import app.util.AppLog
import app.util.DeviceInfo
import app.util.DialogHelper
import java.io.ByteArrayOutputStream
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * The "About" activity that displays information about the app itself.
 */
class AboutActivity : ToolbarActivity() {

    /**
     * The transition is set after super.finish() so that closing plays the exit animation; 0 means
     * no enter animation for the screen returning underneath.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, AnimIds.exit)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIdTable.activityAbout)

        // Insets are applied to the content root only when edge-to-edge mode is active.
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val contentRoot = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(contentRoot)
            enableEdgeToEdge()
        }

        val appNameTV = findViewById<TextView>(ResourceIds.appName)
        val versionTV = findViewById<TextView>(ResourceIds.version)
        val revisionTV = findViewById<TextView>(ResourceIds.revision)
        val buildTV = findViewById<TextView>(ResourceIds.build)

        findViewById<ImageView>(ResourceIds.appIcon).setOnClickListener(object : View.OnClickListener {
            // The counter belongs to this listener instance, so it starts again at 0 when the
            // activity is recreated; clicks 7, 14, 21 and so on open the debug dialog.
            private var clickCount = 0

            override fun onClick(v: View) {
                clickCount++
                // every 7th click shows the system info including debug details
                if (clickCount % 7 == 0) {
                    showSystemInfo(true)
                }
            }
        })

        appNameTV.setText(SharedStrings.appName)
        versionTV.text = getVersionText(applicationContext)

        // With a bundle, a missing "revision" key shows the key itself; without a bundle, the
        // not-available text is shown after the label.
        revisionTV.text = "${getString(ResourceIds2.revision)}: ${getResourceString("revision")}"
        // buildInfo is only non-null if the companion init read it; otherwise the bundle's "build"
        // entry is used.
        buildTV.text = buildInfo ?: "Build   : ${getResourceString("build")}"

        val context = this
        findViewById<Button>(ResourceIds.privacyPolicy)
            .setOnClickListener { v -> openPrivacyPolicy(context, v) }
        findViewById<Button>(ResourceIds.licenses)
            .setOnClickListener { v -> openLicenses(context, v) }

        val overlayDataFileTV = findViewById<View>(ResourceIds.overlayInfo) as TextView
        val appSpecifics = MapAppSpecificsProvider.get(context)
        val overlay = appSpecifics.createOverlay(application)
        // The overlay description is shown only for a DataFileAction; for any other overlay the
        // view keeps the visibility set in the layout.
        if (overlay is DataFileAction) {
            overlayDataFileTV.text = overlay.describe(context)
            overlayDataFileTV.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The IDs 16 and 17 are shared with onPrepareOptionsMenu and onOptionsItemSelected, so a
        // change here must be made there too.
        menu.add(0, 16, Menu.NONE, SharedStrings.systemCheck).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )
        menu.add(0, 17, Menu.NONE, ResourceIds2.systemInfo).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing preference counts as not passed, so the pending icon is shown until the system
        // check stores true.
        val allChecksPassed = prefs.getBoolean("all_syschecks_passed", false)

        val checkSystemState = menu.findItem(16)
        checkSystemState?.setIcon(if (allChecksPassed) DrawableIds.sysCheckPassed else DrawableIds.sysCheckPending)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            17 -> {
                showSystemInfo(false)
                return true
            }

            16 -> {
                val intent = Intent(this, SystemCheckActivity::class.java)
                startActivity(intent)
                return true
            }

            else -> {}
        }
        // Any other item, such as toolbar navigation, is left to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * If the resource bundle is present, get the string associated with the key,
     * or the key itself if there is none. Without resource bundle a fallback text is returned.
     *
     * @param key The key for getting the string.
     * @return The string associated with the key, the key itself, or the fallback text.
     */
    private fun getResourceString(key: String): String {
        return if (resourceBundle != null) {
            try {
                // A missing key makes getString throw MissingResourceException, which the catch
                // below turns into the key itself.
                resourceBundle!!.getString(key) ?: return key
            } catch (ignore: MissingResourceException) {
                key
            }
        } else {
            TextHelper.getStringWithSuffix(this, LibStrings.notAvailable)
        }
    }

    /**
     * @param ctx The context to get the package information.
     * @return The version name and version code as single String if possible.
     */
    private fun getVersionText(ctx: Context): String {
        val appName = getString(LibStrings.version)
        val appVersionName = AppHelper.getVersionName(ctx)
        val sb = StringBuilder("$appName : $appVersionName")
        val versionCode = AppHelper.getVersionCode(ctx)
        // A code of -1 means no version code is available. Example: version name 2.1 and code 42
        // give "<label> : 2.1 (42)"; with -1 it is just "<label> : 2.1".
        if (versionCode != -1) {
            sb.append(" (").append(versionCode).append(")")
        }

        return sb.toString()
    }

    /**
     * Show a dialog with verbose system info.
     */
    private fun showSystemInfo(withDebugInfo: Boolean) {
        // buildInfo returns a pair of label and value lists of matching order, which the dialog
        // reads from its arguments under "labels" and "values".
        val info = DeviceInfo.buildInfo(this, withDebugInfo)

        val dialog = InfoDialogFragment()
        dialog.arguments = Bundle().apply {
            // putStringArrayList needs ArrayList, so the casts require both lists to be ArrayList
            // instances at runtime.
            putStringArrayList("labels", info.first as ArrayList<String>)
            putStringArrayList("values", info.second as ArrayList<String>)
        }
        DialogHelper.showDialogSafely(this, dialog)
    }

    companion object {
        /**
         * Stays null when no bundle named after this class exists, since getBundle then throws and
         * the catch below skips the assignment.
         */
        private var resourceBundle: ResourceBundle? = null

        private val buildInfoPath: String? = null

        private val buildInfo: String?
        private val buildTimestamp: Long

        /**
         * Runs once, when the companion is first used; the temporary variables let the vals be
         * assigned exactly once even when an exception occurs.
         */
        init {
            var tmpInfo: String? = null
            var tmpTime: Long = -1

            try {
                // The bundle is looked up by the fully qualified class name.
                resourceBundle = ResourceBundle.getBundle(AboutActivity::class.java.getName())
                if (buildInfoPath != null) {
                    val outputStream = ByteArrayOutputStream()
                    RsaStreamCipher.getInstance().processStream(AboutActivity::class.java.getResourceAsStream(buildInfoPath), outputStream)

                    val content = outputStream.toString("utf-8")
                    val lines = content.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    val buildInfoLines = lines.toTypedArray()
                    if (buildInfoLines.size > 1) {
                        tmpInfo = buildInfoLines[0]
                        tmpTime = buildInfoLines[1].toLong()
                    }
                }
            } catch (ex: Exception) {
                // Any failure is only logged, leaving the defaults null and -1.
                AppLog.logErrorTagged(ex)
            }

            buildInfo = tmpInfo
            buildTimestamp = tmpTime
        }

        /**
         * Open the privacy policy activity.
         */
        private fun openPrivacyPolicy(context: AboutActivity, v: View) {
            // The activity itself serves as context for the intent and for starting it.
            val intent = Intent(context, PrivacyPolicyFragmentActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Open the OpenSource Licenses activity.
         */
        private fun openLicenses(context: AboutActivity, v: View) {
            val intent = Intent(context, SoftwareLicensesFragmentActivity::class.java)
            context.startActivity(intent)
        }
    }
}
