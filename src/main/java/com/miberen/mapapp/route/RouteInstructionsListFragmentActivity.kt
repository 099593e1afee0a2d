/*
 * Activity that hosts RouteInstructionsFragment in the content area and hands it the launching
 * intent's extras as arguments.
 */
package com.miberen.mapapp.route

import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import android.os.Bundle
import com.miberen.mapapp.ToolbarActivity
import app.route2.RouteInstructionsFragment

class RouteInstructionsListFragmentActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            // Insets go on the content container, the same view the fragment is placed into.
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, RouteInstructionsFragment().apply {
                    this.arguments = intent.extras
                })
                .commit()
        }
    }

    companion object
}
