/*
 * Shows the management screen for one layer by hosting a LayerCacheFragment, copying the launching
 * intent's "layerId", "layerUUIDString" and "show_active" extras into the fragment's arguments.
 * When EdgeToEdgeHelper reports edge-to-edge, insets go to the content_root view.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.R.id as IdRes
import com.miberen.mapapp.R.layout as LayoutRes

/**
 * Activity to manage a single layer
 *
 */
class ManageLayerDetailsFragmentActivity : AppCompatActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        setContentView(LayoutRes.manage_layer_details_activity)

        // Apply edge-to-edge if enabled
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val layout = findViewById<LinearLayout>(IdRes.content_root)
            // The !! throws if the layout has no content_root view.
            EdgeToEdgeHelper.applyInsets(layout!!)
            enableEdgeToEdge()
        }

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding it again would stack a duplicate.
        if (null == savedInstanceState) {
            val fragmentManager = supportFragmentManager
            val ft = fragmentManager.beginTransaction()
            val f = LayerCacheFragment()

            val data = Bundle()
            // Missing extras fall back to layerId 0, show_active true and a null UUID string.
            data.putLong("layerId", intent.getLongExtra("layerId", 0))
            data.putString("layerUUIDString", intent.getStringExtra("layerUUIDString"))
            data.putBoolean("show_active", intent.getBooleanExtra("show_active", true))
            f.arguments = data
            ft.add(IdRes.content_root, f)
            ft.commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the action bar's up arrow enabled in onCreate, so it closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
