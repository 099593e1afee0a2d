/*
 * Hosts an AddLocalCacheLayerFragment filling the whole content area and forwards events to it.
 * The toolbar action calls saveLayer, and a successful result with request code 1 passes the
 * chosen folder URI to scanCacheFolder. frg is set in onCreate, so both callbacks depend on
 * onCreate having run first.
 */
package com.miberen.mapapp

import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import android.content.Intent
import android.os.Bundle

/**
 * Activity hosting an [AddLocalCacheLayerFragment] for adding a local cache as layer.
 */
class AddLocalCacheLayerFragmentActivity : ActionMenuActivity() {

    private lateinit var frg: AddLocalCacheLayerFragment

    override fun onMenuAction() {
        frg.saveLayer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == 1) {
            val folderUri = data?.data
            if (folderUri != null) {
                this.frg.scanCacheFolder(folderUri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        val fm = supportFragmentManager
        val tag = "tag"
        // On first creation the fragment is added under the tag; after recreation the fragment
        // manager has restored it, so it is looked up instead of added twice.
        if (savedInstanceState == null) {
            this.frg = AddLocalCacheLayerFragment()
            fm.beginTransaction()
                .add(android.R.id.content, this.frg, tag)
                .commit()
        } else {
            this.frg = fm.findFragmentByTag(tag) as AddLocalCacheLayerFragment
        }
    }

    companion object
}
