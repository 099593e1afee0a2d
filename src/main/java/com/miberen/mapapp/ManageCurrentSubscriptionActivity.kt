package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.R.string as StringRes

/**
 * Special helper [Activity] to link to the activity that allows the user to manage his/her current subscription.
 *
 */
class ManageCurrentSubscriptionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appSpecs = MapAppSpecificsProvider.get(this)

        val skuId = appSpecs.createOverlay(application).subscriptionId()
        // Only a Google store build with a known subscription id gets a link; every other case
        // shows a toast.
        if (ProviderSettings.INSTANCE.provider == StoreVendor.GOOGLE && skuId != null) {
            // Opens the subscriptions section of the Play Store account
            val uriStr = "https://play.google.com/store/account/subscriptions?sku=" + skuId + "&package=" + packageName
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uriStr)
            startActivity(intent)
        } else {
            Toast.makeText(this, StringRes.manage_subscription_not_available, Toast.LENGTH_SHORT).show()
        }
        // Runs on every path, so this activity never stays on screen.
        finish()
    }
}
