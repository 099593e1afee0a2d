package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.miberen.mapapp.ResourceIds

/**
 * An activity that shows to social intents to send a recommendation for this app.
 */
class AppRecommendationActivity : Activity() {

    /**
     * @return Text to be used at recommendations albeit mails, SMS, etc.
     */
    private fun buildShareText(): String {
        // Format arguments are the app name, then the store URL.
        return getString(com.miberen.mapapp.R.string.sharetxt, getString(ResourceIds.resAppName), AppHelper.getStoreUrl(this, true))
    }

    /**
     * @return Subject-string.
     */
    private fun buildShareSubject(): String {
        return getString(com.miberen.mapapp.R.string.sharesubj, getString(ResourceIds.resAppName))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This activity has no UI. It only opens a plain-text share chooser and finishes at once.
        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_SUBJECT, buildShareSubject())
        i.putExtra(Intent.EXTRA_TEXT, buildShareText())
        i.type = "text/plain"
        startActivity(Intent.createChooser(i, getString(ResourceIds.resAppName)))
        finish()
    }
}
