/*
 * Hosts the tiled online layer wizard pager in a plain container and relays events into it.
 * onCreate adds the pager once and finds it again by tag after recreation. It locks the
 * orientation only when the overlay reports flag 0x1 enabled, and otherwise finishes without a
 * message. Selection dialog results that carry the tile cache action code go to the current page
 * when that page is a TileCacheUrlFragment. Closing the screen first walks back through the wizard
 * pages.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.dialogs.SelectionDialogFragment
import com.miberen.mapapp.R.layout as LayoutIds
import com.miberen.mapapp.R.id as ViewIds
import app.util.ScreenHelper
import app.wizard.LayerPagerFragment as AddTiledOnlineLayerFragment2
import app.wizard.TileCacheUrlFragment

class AddTiledOnlineLayerFragmentActivity2 : ToolbarActivity(), SelectionDialogFragment.SelectionListener {

    private lateinit var frag: AddTiledOnlineLayerFragment2

    private var granted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pan mode keeps the layout size fixed and shifts the window so that the focused input
        // stays visible above the soft keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_frag_content_plain)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val root = findViewById<View>(ViewIds.container) as LinearLayout
            EdgeToEdgeHelper.applyInsets(root)
            enableEdgeToEdge()
        }

        if (savedInstanceState == null) {
            frag = AddTiledOnlineLayerFragment2()
            supportFragmentManager.beginTransaction()
                .add(ViewIds.container, frag, "fragATOL")
                .commit()
        } else {
            frag = supportFragmentManager.findFragmentByTag("fragATOL") as AddTiledOnlineLayerFragment2
        }

        val specifics = MapAppSpecificsProvider.get(this)
        val append = specifics.createOverlay(application)
        // The lock is taken only on this branch, and granted records it so that the release in
        // onDestroy is paired with it.
        if (append.isEnabledFor(this, 0x1)) {
            ScreenHelper.updateOrientationLock(this, true)
            granted = true
        } else finish()
    }

    override fun onDestroy() {
        if (granted) ScreenHelper.updateOrientationLock(this, false)
        super.onDestroy()
    }

    /**
     * Results with any other action code are ignored. A result that arrives while a different page
     * is showing is also ignored, because the as? cast yields null and the call is skipped.
     */
    override fun onActionResult(actionCode: Int, selected: Int, returnData: Intent?) {
        if (actionCode == ID_SELECT_TC_AC) {
            (frag.getCurrentPage() as? TileCacheUrlFragment)?.onCacheSelected(selected)
        }
    }

    // step back one wizard page, close only when there is no previous page
    override fun closeScreen() {
        if (!frag.moveToPreviousPage()) super.closeScreen()
    }

    companion object {
        private const val ID_SELECT_TC_AC = 1
    }
}
