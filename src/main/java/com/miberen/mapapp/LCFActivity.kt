/*
 * Screen showing a network status message with a retry/OK button and a help button that opens the
 * base URI from MapAppSpecificsProvider. On creation it checks the current connectivity and shows
 * an error status when offline. It also registers a receiver for connectivity broadcasts, which
 * onDestroy unregisters. The retry button closes the screen only after showStatus has been called
 * with a non-error message, which relabels the button OK and sets canFinish.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.util.AppLog as Logger
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Shows a status message together with a retry button and a help link.
 */
class LCFActivity : AppCompatActivity() {

    companion object {

        /**
         * While canFinish is false, the click only disables the button; the next showStatus call
         * enables it again.
         */
        private fun onRetryClicked(activity: LCFActivity, v: View) {
            if (!activity.canFinish) {
                activity.retryButton.isEnabled = false
                return
            }

            activity.finish()
        }

        /**
         * Any failure, such as no activity able to view the URI, is logged and shown as a short
         * toast.
         */
        private fun onHelpClicked(activity: LCFActivity, v: View) {
            try {
                val uri = MapAppSpecificsProvider.get(activity).getBaseUri()
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                Logger.logErrorTagged(e)
                Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        }
    }

    private lateinit var statusView: TextView
    private lateinit var retryButton: Button
    private var canFinish: Boolean = false
    private var connectivityReceiver: ConnectivityReceiver? = null

    private fun showStatusResource(resId: Int, isError: Boolean) {
        val s = getString(resId)
        showStatus(s, isError)
    }

    /**
     * An error status keeps the retry label and leaves canFinish as it is. A non-error status
     * switches the button to OK and lets the next click finish the screen. In both cases the
     * button is enabled again.
     */
    private fun showStatus(status: String, isError: Boolean) {
        statusView.visibility = View.VISIBLE
        if (!isError) {
            retryButton.setText(R.string.ok)
            canFinish = true
        }
        statusView.text = status

        retryButton.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lcf)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            EdgeToEdgeHelper.applyInsets(findViewById<ViewGroup>(android.R.id.content)!!)
        }

        statusView = findViewById(R.id.tv_status)

        val tvMsg = findViewById<TextView>(R.id.tv_detail_msg)
        tvMsg.movementMethod = ScrollingMovementMethod.getInstance()

        val msApp = MapAppSpecificsProvider.get(this)
        // Runs before retryButton and the click listeners are set up.
        msApp.initLcfActivity(this)

        retryButton = findViewById(R.id.bt_retry)
        retryButton.setOnClickListener { v -> onRetryClicked(this, v) }

        findViewById<Button>(R.id.bt_help).setOnClickListener { v -> onHelpClicked(this, v) }

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        // No active network and an unconnected network both count as offline; when connected,
        // nothing is shown here.
        if (ni == null || !ni.isConnected) {
            showStatusResource(R.string.please_wait_check_network, true)
        }

        connectivityReceiver = ConnectivityReceiver()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectivityReceiver, filter)
    }

    /**
     * The null check covers an onCreate that failed before the receiver was created.
     */
    override fun onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver)
        }
        super.onDestroy()
    }

}
