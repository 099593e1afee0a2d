/*
 * Watches system connectivity broadcasts and ranks the active network by a number, so the listener
 * hears whether the connection got worse, got better or was lost. The init block records the
 * starting network and rank. Each onReceive compares the new rank with the stored one, notifies
 * the listener, then stores the new values for the next broadcast. Broadcasts arrive only between
 * register and unregister. The companion's checkAndPrompt is a separate one-shot check made before
 * a download.
 */
package app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dialogs.ConfirmDialog
import com.miberen.mapapp.R.string as StringRes

/**
 * Only the application context is stored; ctx itself is used just during init.
 */
class ConnectivityReceiver(ctx: Context, private val listener: ConnectivityListener) : BroadcastReceiver() {
    private val appContext: Context = ctx.applicationContext
    private val connectivityManager: ConnectivityManager
    private var lastConnectionType: Int
    private var lastNetworkInfo: NetworkInfo? = null

    interface ConnectivityListener {
        fun onConnectionDegraded()

        fun onConnectionImproved()

        fun onConnectivityLost()
    }

    companion object ConnectivityGuard {

        /**
         * Returns true only for a connected WiFi or Ethernet network. Every other path shows a
         * dialog and returns false, so the caller must wait for that dialog's outcome. The confirm
         * dialogs carry id, wrapped in an Intent under "_id", and action, so whatever handles the
         * confirmation can tell which request it belongs to.
         */
        fun checkAndPrompt(
            fragmentActivity: FragmentActivity,
            id: Long,
            action: Int
        ): Boolean {
            val supportFragmentManager = fragmentActivity.supportFragmentManager
            val applicationContext = fragmentActivity.applicationContext
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val networkInfo = connectivityManager.activeNetworkInfo
            val isConnected: Boolean = networkInfo != null && networkInfo.isConnected

            // The offline check runs first and shows a plain info dialog with an OK button and no
            // id or action.
            if (!NetworkUtils.isOnline(applicationContext)) {
                val msg = applicationContext.getString(StringRes.offlineMessage)
                val dialog = DialogHelper.createInfoDialog(msg)
                dialog.arguments?.putString("bt.neg.txt", applicationContext.getString(android.R.string.ok))
                DialogHelper.showDialog(supportFragmentManager, dialog)
                return false
            }

            if (isConnected && (networkInfo?.type == ConnectivityManager.TYPE_WIFI || networkInfo?.type == ConnectivityManager.TYPE_ETHERNET)) {
                return true
            }

            // Non-roaming, unmetered networks get the generic confirmation, while roaming or
            // metered ones fall through to the cellular warning. Apart from the message, both
            // dialogs get identical arguments.
            if (!networkInfo!!.isRoaming && !connectivityManager.isActiveNetworkMetered) {
                // unmetered network, not roaming
                val dialog = ConfirmDialog()
                val args = Bundle()
                args.putString("msg", applicationContext.getString(StringRes.downloadConfirmMessage))
                args.putString("bt.pos.txt", applicationContext.getString(StringRes.confirmButton))
                val returnData = Intent()
                returnData.putExtra("_id", id)
                args.putParcelable("returnData", returnData)
                args.putInt("action", action)
                dialog.arguments = args
                DialogHelper.showOrAddDialog(supportFragmentManager, dialog, true)
                return false
            }

            // roaming or metered network
            val dialog = ConfirmDialog()
            val args = Bundle()
            args.putString("msg", applicationContext.getString(StringRes.cellularDownloadMessage))
            args.putString("bt.pos.txt", applicationContext.getString(StringRes.confirmButton))
            val returnData = Intent()
            returnData.putExtra("_id", id)
            args.putParcelable("returnData", returnData)
            args.putInt("action", action)
            dialog.arguments = args
            DialogHelper.showOrAddDialog(supportFragmentManager, dialog, true)
            return false
        }
    }

    init {
        this.connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        lastNetworkInfo = this.connectivityManager.activeNetworkInfo
        lastConnectionType = rankNetwork(lastNetworkInfo)
    }

    /**
     * A higher rank means a better network: Ethernet 10, WiFi or WiMAX 8, mobile 4. A disconnected
     * or roaming network, or any other type, ranks 0, so roaming mobile counts the same as no
     * network.
     */
    private fun rankNetwork(active: NetworkInfo?): Int {
        if (active == null || !active.isConnected) {
            return 0
        }
        if (active.isRoaming) {
            return 0
        }
        return when (active.type) {
            ConnectivityManager.TYPE_ETHERNET -> 10
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX -> 8
            ConnectivityManager.TYPE_MOBILE -> 4
            else -> 0
        }
    }

    /**
     * Metered is checked first, so any metered network is described only as metered. The type
     * comes from the network stored by the last broadcast, not from a fresh query.
     */
    fun describeNetwork(ctx: Context): CharSequence {
        return when {
            connectivityManager.isActiveNetworkMetered -> ctx.getString(StringRes.networkMetered)
            !isConnected -> ctx.getString(StringRes.networkNotConnected)
            else -> when (lastNetworkInfo!!.type) {
                ConnectivityManager.TYPE_WIFI -> ctx.getString(StringRes.networkWifi)
                ConnectivityManager.TYPE_ETHERNET -> ctx.getString(StringRes.networkEthernet)
                ConnectivityManager.TYPE_MOBILE -> ctx.getString(StringRes.networkMobile)
                else -> ctx.getString(StringRes.networkOther)
            }
        }
    }

    val isConnected: Boolean
        get() = lastNetworkInfo?.isConnected == true

    fun register() {
        appContext.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unregister() {
        try {
            appContext.unregisterReceiver(this)
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        val newNetwork = connectivityManager.activeNetworkInfo
        val currentConnectionType = rankNetwork(newNetwork)
        // A no-connectivity broadcast reports only the loss and skips the rank comparison. An
        // equal rank, such as one WiFi network replacing another, fires no callback.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            listener.onConnectivityLost()
        } else {
            if (currentConnectionType < lastConnectionType) listener.onConnectionDegraded()
            if (currentConnectionType > lastConnectionType) listener.onConnectionImproved()
        }
        // These values are stored after notifying in every case, so the next broadcast compares
        // against this one.
        lastNetworkInfo = newNetwork
        lastConnectionType = currentConnectionType
    }

}
