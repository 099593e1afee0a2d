/*
 * Decides whether to ask the user to rate the app and stores the answer in shared preferences.
 * showIfNeeded shows the dialog only if rating is enabled, the map counter is above the configured
 * minimum, no rated or declined flag is set, and a network is available. The dialog's three
 * buttons write the flags that later calls of showIfNeeded read.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R.string as AppStrings
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.NetworkUtils

/**
 * A dialog fragment for rating this app.
 *
 */
class RateAppDialogFragment : DialogFragment() {

    /**
     * Stores the current time as "ask_later_ts" so showIfNeeded can compare it against the
     * ask-later period. It also sets laterSelected.
     */
    private fun askLater() {
        context?.also { ctx ->
            val prefsEdit = prefsFor(ctx).edit()
            prefsEdit.putBoolean("ask_later", true).putLong("ask_later_ts", System.currentTimeMillis())
            prefsEdit.apply()
        }
        laterSelected = true
    }

    /**
     * Once this flag is set, showIfNeeded never shows the dialog again.
     */
    private fun dontAskAgain() {
        context?.also { ctx ->
            val prefsEdit = prefsFor(ctx).edit()
            prefsEdit.putBoolean("dont_ask", true)
            prefsEdit.apply()
        }
    }

    /**
     * Opens RatingForwardActivity and sets "rated" in the "rating" file and "app_rated" in the
     * default preferences; showIfNeeded skips the dialog if either flag is true. Nothing is
     * written when the fragment has no activity.
     */
    private fun markRated() {
        activity?.also { act ->
            RatingForwardActivity.start(act)
            act.applicationContext?.also { ctx ->
                val prefsEdit = prefsFor(ctx).edit()
                prefsEdit.putBoolean("rated", true)
                prefsEdit.apply()
                val defaultPref = PreferenceManager.getDefaultSharedPreferences(ctx)
                defaultPref.edit().apply {
                    putBoolean("app_rated", true)
                    apply()
                }
            }
        }
    }

    private fun onRateClicked(d: DialogInterface, which: Int) {
        markRated()
    }

    private fun onNoClicked(d: DialogInterface, which: Int) {
        dontAskAgain()
    }

    private fun onLaterClicked(d: DialogInterface, which: Int) {
        askLater()
    }

    companion object {

        /**
         * Because this lives in the companion object, choosing "later" suppresses the dialog for
         * the rest of the process, whatever the stored timestamp.
         */
        private var laterSelected = false

        private fun prefsFor(ctx: Context): SharedPreferences {
            return ctx.getSharedPreferences("rating", Context.MODE_PRIVATE)
        }

        /**
         * Shows the rating dialog if necessary and possible.
         *
         * @param activity The activity.
         */
        fun showIfNeeded(activity: FragmentActivity, mapCounter: Int) {
            val res = activity.resources

            val permittedCount = res.getInteger(R.integer.rating_min_count)
            if (res.getBoolean(R.bool.rating_enabled) && mapCounter > permittedCount && DeviceUtils.isUsable(activity)) {
                val appCtx = activity.applicationContext!!
                val customPrefs = prefsFor(appCtx)
                if (laterSelected) return

                val rated = customPrefs.getBoolean("rated", false)
                val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
                val globalRated = defaultPrefs.getBoolean("app_rated", false)
                val dontAsk = customPrefs.getBoolean("dont_ask", false)
                if (!rated && !globalRated && !dontAsk) {
                    val askLater = customPrefs.getBoolean("ask_later", false)
                    if (askLater) {
                        // When "ask later" is stored, both tests must pass: after the period,
                        // counter 50 shows the dialog and 51 does not. A missing timestamp reads
                        // as 0, so the period counts as elapsed.
                        val askLaterPeriod = 4320000L
                        val canAskAgain = System.currentTimeMillis() - customPrefs.getLong("ask_later_ts", 0L) > askLaterPeriod
                        // only ask again after the period and on every 25th map start
                        if (canAskAgain.not() || mapCounter % 25 != 0) return
                    }
                    // With no network, the dialog is skipped and nothing is recorded, so a later
                    // call can try again.
                    if (NetworkUtils.isNetworkAvailable(activity)) DialogHelper.showDialogSafely(activity, RateAppDialogFragment())
                }
            }
        }
    }

    /**
     * This dialog needs a non-nullable context! Otherwise it is sure to fail!
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireContext throws if the fragment is not attached.
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(getString(R.string.rate_app_title, getString(AppStrings.appName)))
        builder.setMessage(R.string.rate_app_text)
        builder.setPositiveButton(R.string.always) { d, which -> onRateClicked(d, which) }
        builder.setNegativeButton(R.string.no_thanks) { d, which -> onNoClicked(d, which) }
        builder.setNeutralButton(R.string.later) { d, which -> onLaterClicked(d, which) }
        return builder.create()
    }
}
