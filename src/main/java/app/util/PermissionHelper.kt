package app.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.dialogs.PermissionRationaleDialog
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.ResourceIds2

/**
 * Helper functions for permissions.
 *
 */
object PermissionHelper {

    /**
     * Returns the resource id associated with a given permission. If permission isn't known then
     * return value will be -1.
     *
     * @param permission One of the Manifest.permission arrays.
     * @return The associated resource id.
     */
    fun requestCodeFor(permission: String): Int {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> ResourceIds2.notificationsRequestCode
            // All three location permissions share one request code, so a result for this code
            // needs isGranted to tell which one was granted.
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> ResourceIds2.locationRequestCode
            Manifest.permission.READ_EXTERNAL_STORAGE -> ResourceIds2.storageRequestCode
            else -> -1
        }
    }

    /**
     * Returns the rationale resource-id for a given permission. If permission isn't known then
     * return value will be -1.
     *
     * @param permission One of the Manifest.permission arrays.
     * @return The associated resource id.
     */
    fun rationaleResFor(permission: String): Int {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> ResourceIds2.notificationsRationaleRes
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION -> ResourceIds2.locationRationaleRes
            // Background location has its own rationale text even though it shares the location
            // request code.
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> ResourceIds2.backgroundLocationRationaleRes
            Manifest.permission.READ_EXTERNAL_STORAGE -> ResourceIds2.storageRationaleRes
            else -> -1
        }
    }


    /**
     * Find out if the given permission was granted.
     *
     * @param searchedPermission The searched permission like in [Manifest.permission]
     * @param permissions The permissions received by the callback
     * @param grantResults The grant result received by the callback
     *
     * @return `true` if [searchedPermission] was granted, `false` if not and if [searchedPermission] wasn't even requested.
     */
    fun isGranted(searchedPermission: String, permissions: Array<String>, grantResults: IntArray): Boolean {
        for (i in permissions.indices) {
            if (permissions[i] == searchedPermission) {
                // The first matching entry decides. grantResults is read at the same index, so it
                // must be at least as long as permissions. Empty arrays, as after a cancelled
                // request, give false.
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }

        return false
    }

    /**
     * Opens the applications settings.
     *
     * @param ctx The context to be used
     */
    fun openAppSettings(ctx: Context) {
        try {
            val i = Intent()
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri: Uri = Uri.fromParts("package", ctx.getString(ResourceIds2.appPackageName), null)
            i.setData(uri)
            // Needed because ctx need not be an Activity, and starting an activity from another
            // context without this flag fails.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        } catch (e: Exception) {
            // Any failure, such as no handler for the intent, is logged and shown as a toast
            // instead of being thrown.
            AppLog.e(e)
            Toast.makeText(ctx, StringRes.errorOpenSettings, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Requests the given permission. And if rational has to be shown then show it.
     *
     * @param activity The calling activity
     * @param permission The permission requested, like in [Manifest.permission]
     * @param requestCode The request code
     */
    fun requestPermission(activity: FragmentActivity, permission: String, requestCode: Int) {
        val res: Resources = activity.getResources()
        // The system prompt is used only when the requestDirectly resource is false and no
        // rationale is due. If either is true, the rationale dialog is shown, so a true resource
        // value always routes through the dialog.
        if (!res.getBoolean(AppResources.requestDirectly) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        } else {
            val dlg: DialogFragment = PermissionRationaleDialog()
            val args = Bundle()
            args.putString("permission", permission)
            args.putInt("reqCode", requestCode)
            dlg.arguments = args
            DialogHelper.showDialogSafely(activity, dlg)
        }
    }


}
