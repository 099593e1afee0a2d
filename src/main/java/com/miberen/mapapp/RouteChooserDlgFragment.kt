package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.db.RouteDatabase

/**
 * Chooses one of the stored routes (newest first) and hands its id (`routeId`) to the target fragment as a `RESULT_OK`.
 * `show.manage_and_clear.bt` adds the buttons Manage (the route list) and Clear (a result without a route).
 */
class RouteChooserDlgFragment : DialogFragment() {

    @Suppress("DEPRECATION")
    private fun hand(routeId: Long) = targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK,
        Intent().putExtra("routeId", routeId))

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val routes = RouteDatabase.getOrCreate(ctx).queryRoutes(null, null, "_id DESC", null)
        val builder = AlertDialog.Builder(ctx)
            .setTitle(R.string.routes)
            .setItems(routes.map { it.getName() }.toTypedArray()) { _, which -> hand(routes[which].getId()) }
            .setNegativeButton(android.R.string.cancel, null)
        if (arguments?.getBoolean("show.manage_and_clear.bt", true) != false) {
            builder.setNeutralButton(R.string.clear) { _, _ -> hand(-1L) }
            builder.setPositiveButton(R.string.manage_routes) { _, _ ->
                startActivity(Intent(ctx, com.miberen.mapapp.lists.RouteListActivity::class.java))
            }
        }
        return builder.create()
    }
}
