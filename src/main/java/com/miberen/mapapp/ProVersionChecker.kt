/*
 * Background task that asks the billing manager created through MapAppSpecificsProvider whether
 * item 256 is purchased and, if so, whether IabFallbackCache has a recent entry. run stores both
 * answers in fields that prepare and getMessageRes read, so those two see false until run has set
 * them.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import java.io.File
import com.miberen.mapapp.R.drawable as IconIds
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.R.string as ShapeStrings

/**
 * Task to check the PRO version.
 */
class ProVersionChecker(ctx: Context) : AbstractTask(
    ctx, BackgroundTask.TaskMessage(
        ctx.getString(ShapeStrings.checking_version)
    )
) {

    private var proVersion: Boolean = false
    private var premiumEnabled: Boolean = false

    override fun run(activity: FragmentActivity, cacheRootDir: File): BackgroundTask.TaskState {
        try {
            val applicationContext = activity.applicationContext
            val overlay: AbstractBillingManager = MapAppSpecificsProvider.get(applicationContext).createOverlay(activity.application) as AbstractBillingManager
            // If the manager is not ready, no result message is set and the task ends in Error.
            if (overlay.isReady(applicationContext)) {
                proVersion = overlay.isPurchased(applicationContext, 256)
                setResult(BackgroundTask.TaskMessage(if (proVersion) "PRO Version" else "Free version"))
                if (proVersion) {
                    premiumEnabled = isSubscribed(applicationContext)
                }
                return BackgroundTask.TaskState.Ok
            }
        } catch (e: Exception) {
            // The message falls back from the localized message to the plain message to the
            // generic_error string.
            val message = e.localizedMessage ?: e.message ?: activity.getString(StringRes.generic_error)
            setResult(BackgroundTask.TaskMessage(message, e.message ?: e.javaClass.name))
            return BackgroundTask.TaskState.Error
        }

        return BackgroundTask.TaskState.Error
    }

    override fun prepare(ctx: FragmentActivity, cacheRootDir: File) {
        // A purchased version gets a short toast; otherwise an update check runs.
        if (proVersion) {
            Toast.makeText(
                ctx,
                ShapeStrings.pro_version_enabled,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            AppHelper.checkUpdate(ctx)
        }
    }

    override fun getMessageRes(success: Boolean): Int {
        // The premium icon only for a successful check with premium enabled; anything else uses
        // the inherited resource.
        return if (success && premiumEnabled) IconIds.premium
        else super.getMessageRes(success)
    }

    private fun isSubscribed(context: Context): Boolean {
        return IabFallbackCache.getInstance(context).hasRecentEntry()
    }
}
