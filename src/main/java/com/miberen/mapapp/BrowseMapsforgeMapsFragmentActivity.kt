package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.EdgeToEdge
import androidx.fragment.app.Fragment
import app.res.Layouts
import app.res.Strings
import app.res.ViewIds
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
        if (isFinishing || result == null || !result.has("result")) return

        try {
            val baseInfo = result.getJSONArray("result").getJSONObject(0)
            if (baseInfo != null && baseInfo.has("tsUrl")) {
                val f: Fragment = DownloadFragment()
                val ba = Bundle().apply {
                    putString("url", baseInfo.getString("tsUrl"))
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
            AppLog.e(e1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Layouts.browseMapsforgeMaps)

        rootView = findViewById(ViewIds.contentRoot)

        if (EdgeToEdgeHelper.isEnabled()) {
            EdgeToEdgeHelper.applyInsets(rootView)
            EdgeToEdge.enable(this)
        }

        if (savedInstanceState == null) {
            val params = WebApiClient.buildLayerQuery(this, "mf_idx")
            WebApiClient.queryAsync(this, params, this, this)
        }
    }

    companion object {
        fun getMapsforgeDir(ctx: Context): File {
            val base = AppHelper.getBaseCacheDir(ctx)
            val mapsforgeDir = File(base, "mapsforge")
            if (!mapsforgeDir.exists()) mapsforgeDir.mkdir()
            return mapsforgeDir
        }
    }
}
