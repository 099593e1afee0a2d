package com.miberen.mapapp.route

import android.os.Bundle
import com.miberen.mapapp.ToolbarActivity
import app.route2.RouteInstructionsFragment

class RouteInstructionsListFragmentActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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
