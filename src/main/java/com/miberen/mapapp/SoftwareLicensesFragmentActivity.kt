/*
 * Shows a bundled HTML asset on its whole screen by placing an AssetHtmlFragment in the content
 * frame, with the asset name and a chk_loc flag of false as the fragment's arguments.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * The licences of the software the app uses (`assets/software_licenses.html`) in an [AssetHtmlFragment].
 */
class SoftwareLicensesFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            val frag = AssetHtmlFragment()
            frag.arguments = Bundle().apply {
                putString("asset.html", "software_licenses.html")
                putBoolean("chk_loc", false)
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, frag).commit()
        }
    }
}
