package util

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dialogs.ConfirmDialog
import app.util.DialogHelper
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R

/**
 * Checks that the app can write its map cache before tiles are downloaded into it.
 */
object PermissionHelper {

    /**
     * True if the map cache folder can be written. Otherwise asks whether to go on anyway: a message whose positive
     * button calls the activity's `ConfirmDialog.Callback` with [actionCode] and the item [id] as extra "_id".
     */
    fun checkAccess(activity: FragmentActivity, id: Long, actionCode: Int): Boolean {
        val dir = AppHelper.getBaseCacheDir(activity)
        if (dir.isDirectory && dir.canWrite()) return true
        val dlg = ConfirmDialog()
        dlg.arguments = Bundle().apply {
            putString("msg", activity.getString(R.string.cache_dir_not_writable, dir.absolutePath))
            putParcelable("returnData", Intent().putExtra("_id", id))
            putInt("action", actionCode)
        }
        DialogHelper.showOrAddDialog(activity.supportFragmentManager, dlg, true)
        return false
    }
}
