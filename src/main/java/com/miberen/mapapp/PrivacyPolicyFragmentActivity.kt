/*
 * Shows the privacy policy by putting an AssetHtmlFragment, given the asset name and the "chk_loc"
 * flag, in place of the activity's whole content, after turning on edge-to-edge drawing when the
 * helper asks for it.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * The privacy policy (`assets/privacy_policy.html`, localized when present) in an [AssetHtmlFragment].
 */
class PrivacyPolicyFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        // On recreation the fragment manager restores the earlier fragment itself, so adding one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            val frag = AssetHtmlFragment()
            frag.arguments = Bundle().apply {
                putString("asset.html", "privacy_policy.html")
                putBoolean("chk_loc", true)
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, frag).commit()
        }
    }
}
