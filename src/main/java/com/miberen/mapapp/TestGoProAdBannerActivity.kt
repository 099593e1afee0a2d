/*
 * Test screen that places the go-pro ad banner in a container and lets night mode be switched by
 * hand. Clicking the banner calls AppHelper.checkUpdate.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.util.ThemeHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.R as AdBannerR

class TestGoProAdBannerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_go_pro_ad_banner)

        val flContainer = findViewById<FrameLayout>(R.id.fl_container)
        // With attachToRoot true, inflate returns flContainer itself, so the click listener covers
        // the whole container.
        val view = layoutInflater.inflate(AdBannerR.layout.go_pro_ad_banner, flContainer, true)
        view.setOnClickListener { AppHelper.checkUpdate(this) }

        findViewById<Button>(R.id.btn_toggle_night_mode).setOnClickListener {
            // The new mode is the opposite of what ThemeHelper.isSystemNightMode reports;
            // setDefaultNightMode applies it app-wide and recreates running AppCompat activities.
            val newMode = if (ThemeHelper.isSystemNightMode(this)) {
                AppCompatDelegate.MODE_NIGHT_NO
            } else {
                AppCompatDelegate.MODE_NIGHT_YES
            }
            AppCompatDelegate.setDefaultNightMode(newMode)
        }
    }
}
