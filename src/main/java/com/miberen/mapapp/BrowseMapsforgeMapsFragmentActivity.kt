/*
 * Asks the web API for the Mapsforge map index when first created. If the JSON answer names a
 * download URL, it adds a DownloadFragment that saves .map files into the app's mapsforge cache
 * folder. Sign-in failures reported during the query are shown as a toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.Fragment
import com.miberen.mapapp.R.layout as Layouts
import com.miberen.mapapp.R.string as Strings
import com.miberen.mapapp.R.id as ViewIds
import app.util.AppLog
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Browse Mapsforge Maps.
 */
class BrowseMapsforgeMapsFragmentActivity : ToolbarActivity(), JsonCallback, SignInListener {

    private lateinit var rootView: LinearLayout

    override fun onSignInFailed(errorCode: SignInListener.SignInError, errMsg: String?) {
        val text = errMsg ?: getString(Strings.errorDefault)
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onJsonReceived(result: JSONObject?) {
        // Ignored when the activity is finishing or the reply has no "result" entry, so no
        // fragment is added to a closing activity.
        if (isFinishing || result == null || !result.has("result")) return

        try {
            // Only the first entry of the result array is used, and its "tsUrl" becomes the
            // download URL.
            val baseInfo = result.getJSONArray("result").getJSONObject(0)
            if (baseInfo != null && baseInfo.has("tsUrl")) {
                val f: Fragment = DownloadFragment()
                val ba = Bundle().apply {
                    putString("url", baseInfo.getString("tsUrl"))
                    // getMapsforgeDir creates the folder if it is missing before its path is
                    // passed on.
                    putString("dl.dir", getMapsforgeDir(applicationContext).absolutePath)
                    putString("dl.fext", ".map")
                    putString("contentTypeId", "mapsforge")
                    putString("mime_type", "application/map")
                    putBoolean("show.go_back", true)
                }
                f.arguments = ba
                supportFragmentManager.beginTransaction().add(ViewIds.contentRoot, f).commit()
            }
        } catch (e1: JSONException) {
            // A malformed reply is logged, and no download view is shown.
            AppLog.e(e1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Layouts.browse_mapsforge_maps)

        rootView = findViewById(ViewIds.contentRoot)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            EdgeToEdgeHelper.applyInsets(rootView)
            enableEdgeToEdge()
        }

        // Skipped on recreation, when the fragment manager restores any download fragment that was
        // already added.
        if (savedInstanceState == null) {
            val params = WebApiClient.buildLayerQuery(this, "mf_idx")
            WebApiClient.queryAsync(this, params, this, this)
        }
    }

    companion object {
        /**
         * Creates a single folder level under the base cache dir when it is absent.
         */
        fun getMapsforgeDir(ctx: Context): File {
            val base = AppHelper.getBaseCacheDir(ctx)
            val mapsforgeDir = File(base, "mapsforge")
            if (!mapsforgeDir.exists()) mapsforgeDir.mkdir()
            return mapsforgeDir
        }
    }
}
