/*
 * Abstract base for actions that move data through a content Uri, built on BillingTypes with a
 * type, name and description id. Subclasses implement import and export, and describe turns the
 * isActive(ctx) result into a localized active or inactive label.
 */
package com.miberen.mapapp

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R.string as StringRes

abstract class DataFileAction protected constructor(
    typeId: Int, name: Int, descId: Int
) : BillingTypes(typeId, name, descId) {

    abstract fun importFromUri(
        activity: FragmentActivity,
        requestCode: Int,
        data: Uri?
    )

    abstract fun exportToUri(activity: FragmentActivity, file: Uri?)

    /**
     * Label for the current [isActive] state.
     */
    open fun describe(ctx: Context): String {
        return if (isActive(ctx)) {
            ctx.getString(StringRes.state_active)
        } else {
            ctx.getString(StringRes.state_inactive)
        }
    }
}
