package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.util.AppLog

/**
 * Requests an in-app review or forwards the user to the store listing.
 */
class RatingForwardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestRating(this)
        // This activity has no UI of its own and closes at once.
        finish()
    }

    companion object {

        /** Starts this activity, which asks for the rating and finishes. */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, RatingForwardActivity::class.java))
        }

        private fun openStoreListing(context: Context) {
            try {
                val uri = Uri.parse(AppHelper.getStoreUrl(context))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    // This flag is needed because the start comes from the application context,
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    // The preference is set only when a store activity resolved and was started,
                    // not after an in-app review.
                    PreferenceManager.getDefaultSharedPreferences(context).edit {
                        putBoolean("app_rated", true)
                    }
                }
            } catch (e: Exception) {
                AppLog.e(e)
                // Any failure is logged and shown briefly rather than propagated.
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Uses the in-app review when available, otherwise (or when it was not done) opens the store listing.
         *
         * @param activity The activity.
         */
        fun requestRating(activity: Activity) {
            // The application context outlives this activity, which finishes right after this
            // call, so the callback can still open the listing.
            val appCtx = activity.applicationContext
            if (appCtx.resources.getBoolean(R.bool.gplay_services_available)) {
                val sp = MapAppSpecificsProvider.get(appCtx)
                if (sp.isAvailable) {
                    sp.requestReview(activity) { reviewed ->
                        if (!reviewed) openStoreListing(appCtx)
                    }
                    // Return here so the store listing opens only from the callback, when the
                    // review was not done.
                    return
                }
            }

            openStoreListing(appCtx)
        }


    }

}
