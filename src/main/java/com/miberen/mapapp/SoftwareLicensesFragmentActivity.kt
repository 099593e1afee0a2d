package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The licences of the software the app uses (`assets/software_licenses.html`) in an [AssetHtmlFragment].
 */
class SoftwareLicensesFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
