/*
 * Hosts one wizard fragment in a plain container layout and passes the launching intent's extras
 * to it as arguments. On a fresh start onCreate adds the fragment, and after recreation it looks
 * the fragment up again by tag. It then asks the overlay from MapAppSpecificsProvider whether flag
 * 0x800 is enabled. If so, the screen orientation is locked until onDestroy; if not, a short toast
 * is shown and the activity finishes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StringResourceIds
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.R.layout as LayoutIds
import com.miberen.mapapp.R.id as ViewIds
import app.util.ScreenHelper
import app.wizard.TileSourcePagerFragment as AddMBTilesLayerFragment

class AddMBTilesLayerFragmentActivity : ToolbarActivity() {

    private lateinit var fragment: AddMBTilesLayerFragment

    /**
     * Set only after the orientation lock is taken, so onDestroy releases only a lock that was
     * actually acquired. It stays false when onCreate finishes early.
     */
    private var granted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_frag_content_plain)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val root = findViewById<View>(ViewIds.container) as LinearLayout
            EdgeToEdgeHelper.applyInsets(root)
            enableEdgeToEdge()
        }

        if (savedInstanceState == null) {
            fragment = AddMBTilesLayerFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(ViewIds.container, fragment, "frag")
                .commit()
        } else {
            // After recreation the fragment manager has already restored the fragment, so adding
            // it again would create a duplicate. The tag must match the one used in add.
            fragment = supportFragmentManager.findFragmentByTag("frag") as AddMBTilesLayerFragment
        }

        val specifics = MapAppSpecificsProvider.get(this)
        val append = specifics.createOverlay(application)
        if (append.isEnabledFor(this, 0x800)) {
            ScreenHelper.updateOrientationLock(this, true)
            granted = true
        } else {
            Toast.makeText(this, StringResourceIds.permissionDeniedMsg, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        if (granted) ScreenHelper.updateOrientationLock(this, false)
        super.onDestroy()
    }

    companion object
}
