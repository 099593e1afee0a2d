/*
 * Hosts a RouteDetailsFragment in the container layout, giving it the intent extras as arguments,
 * and keeps the first id from the routeIds extra. A positive answer to a confirm dialog with
 * action code 9 deletes that route on the IO dispatcher, then flags RouteListFragment for reload
 * and closes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.db.RouteDatabase
import app.dialogs.ConfirmDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R.id as IdRes
import com.miberen.mapapp.R.layout as LayoutRes

class P2PRouteDetailsFragmentActivity : ToolbarActivity(), ConfirmDialog.Callback {

    /**
     * -1 means no route id was passed, and deletion is skipped then.
     */
    private var routeId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        val isEdgeToEdge = EdgeToEdgeHelper.isEdgeToEdge()
        // Edge-to-edge is enabled before super.onCreate, and insets are applied to the container
        // only in that mode.
        if (isEdgeToEdge) enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.fragment_activity)

        if (isEdgeToEdge) EdgeToEdgeHelper.applyInsets(findViewById<LinearLayout>(IdRes.container)!!)

        intent.extras?.let {
            if (it.containsKey("routeIds")) {
                val routeIds = it.getLongArray("routeIds")
                if (routeIds != null && routeIds.isNotEmpty()) {
                    routeId = routeIds.first()
                }
            }
        }

        // After recreation the fragment manager restores the fragment, so it is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            val fragment = RouteDetailsFragment()
            fragment.arguments = intent?.extras
            supportFragmentManager.beginTransaction().add(
                IdRes.container, fragment
            ).commit()
        }
    }

    fun onActionComplete(actionCode: Int, returnData: Intent?) {}

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            9 -> if (routeId != -1L) {
                val rdb = RouteDatabase.getOrCreate(this)
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        rdb.deleteRoutes(longArrayOf(routeId))
                    }
                    // Set on the main thread only after the delete has finished, just before
                    // closing.
                    RouteListFragment.needsReload = true
                    finish()
                }
            }
        }
    }

    fun onActionDismissed(actionCode: Int) {}

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {}
}
