package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity whose only work on creation is calling AppHelper.checkUpdate. It sets no layout itself.
 */
class MiberenInHouseAdsGoProActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppHelper.checkUpdate(this)
    }
}
