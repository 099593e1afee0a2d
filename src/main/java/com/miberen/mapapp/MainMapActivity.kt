package com.miberen.mapapp

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import app.dialogs.SelectionDialogFragment
import app.util.AppLog
import app.util.DialogHelper

/**
 * Base class for the application's main maps.
 */
abstract class MainMapActivity : TileMapActivity(),
    SelectionDialogFragment.SelectionListener {

    private fun onProVersionBought() {
        AppLog.trace("handleProVersionBought")
        val activity = this
        runOnUiThread { refreshAfterPurchase(activity) }
        mainHandler.postDelayed({ showPurchaseToast(activity) }, 1000)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // results for this request code are not passed on
            4568747 -> {}
            else -> super.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onMainLayoutReady(main: RelativeLayout) {
        if (mPurchaseViewModel.isBillingCheckNeeded()) {
            val layerProvider = getMapAppSpecificsProvider(this)
            val adProvider = layerProvider.createUpdater(this)
            if (adProvider != null) {
                if (adProvider.isConsentRequired()) {
                    adProvider.requestConsent(this) { consentStatus ->
                        handleBillingResult(
                            layerProvider,
                            this@MainMapActivity,
                            adProvider,
                            consentStatus
                        )
                    }
                } else {
                    attachAdProvider(adProvider)
                }
            }
        }

        if (!mPurchaseViewModel.isProVersion()) {
            mPurchaseViewModel.getProState().observe(this, Observer { onProStateChanged(this, it) })
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // the item lists; nothing else on the map screen opens them
        menu.add(0, R.string.menu_waypoint_list, 0, R.string.menu_waypoint_list)
        menu.add(0, R.string.menu_track_list, 0, R.string.menu_track_list)
        menu.add(0, R.string.menu_route_list, 0, R.string.menu_route_list)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val provider = MapAppSpecificsProvider.get(this)
        val listClass = when (item.itemId) {
            R.string.menu_waypoint_list -> provider.getWaypointListClass(this)
            R.string.menu_track_list -> provider.getTrackListClass(this)
            R.string.menu_route_list -> provider.getRouteListClass(this)
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, listClass))
        return true
    }

    companion object {
        private fun refreshAfterPurchase(activity: MainMapActivity) {
            activity.getNavigationDrawerFragment()?.refresh()
            activity.adController?.attach(activity)
            activity.adController?.detach(activity)
            activity.updateMapView()
        }

        private fun showPurchaseToast(activity: MainMapActivity) {
            DialogHelper.dismissDialog(activity)
            Toast.makeText(activity, ResourceIds2.proVersionActivated, Toast.LENGTH_LONG).show()
        }

        private fun handleBillingResult(
            layerProvider: LayerProvider,
            activity: MainMapActivity,
            adProvider: BaseAdProvider,
            result: BaseAdProvider.ConsentResult
        ) {
            layerProvider.onConsentChecked(activity, result)
            result.error?.let { AppLog.logDebug(it) }
            if (result.shouldReload()) {
                activity.attachAdProvider(adProvider)
            }
        }

        private fun onProStateChanged(activity: MainMapActivity, b: Boolean) {
            if (b && activity.mPurchaseViewModel.isProVersion()) {
                activity.onProVersionBought()
                activity.mPurchaseViewModel.getProState().value = false
            }
        }
    }
}
