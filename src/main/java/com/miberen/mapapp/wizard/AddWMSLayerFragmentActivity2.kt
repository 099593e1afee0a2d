/*
 * Hosts the WMS layer wizard fragment in a plain container and forwards URLs picked in a URL
 * selection dialog to it. onCreate adds the fragment on a fresh start, or finds it again by the
 * fragWMS tag after recreation. It then locks the screen orientation only when the overlay reports
 * flag 0x8 enabled, and otherwise finishes at once. onDestroy undoes the lock only if it was
 * taken, and the close action steps back through wizard pages before closing.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import dialogs.UrlSelectionListener
import com.miberen.mapapp.R.layout as LayoutIds
import com.miberen.mapapp.R.id as ViewIds
import app.util.ScreenHelper
import app.wizard.WmsWizardFragment as AddWMSLayerFragment2

class AddWMSLayerFragmentActivity2 : ToolbarActivity(), UrlSelectionListener {


    private lateinit var frag: AddWMSLayerFragment2

    /**
     * Pairs the orientation lock with its release in onDestroy. It stays false when onCreate
     * finishes early.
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
            frag = AddWMSLayerFragment2()
            supportFragmentManager.beginTransaction()
                .add(ViewIds.container, frag, "fragWMS")
                .commit()
        } else {
            frag = supportFragmentManager.findFragmentByTag("fragWMS") as AddWMSLayerFragment2
        }

        val specifics = MapAppSpecificsProvider.get(this)
        val append = specifics.createOverlay(application)
        if (append.isEnabledFor(this, 0x8)) {
            ScreenHelper.updateOrientationLock(this, true)
            granted = true
        } else finish()
    }

    override fun onDestroy() {
        if (granted) ScreenHelper.updateOrientationLock(this, false)
        super.onDestroy()
    }

    /**
     * Relies on frag being assigned, which onCreate does on both the fresh path and the restored
     * path.
     */
    override fun onUrlSelected(url: String) {
        frag.setWmsUrl(url)
    }

    // step back one wizard page, close only when there is no previous page
    override fun closeScreen() {
        if (!frag.moveToPreviousPage()) super.closeScreen()
    }

    companion object
}
