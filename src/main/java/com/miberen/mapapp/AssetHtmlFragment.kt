/*
 * Shows one bundled HTML asset in a WebView: the fragment inflates its layout, takes the asset
 * path from its arguments and loads it from the app's asset folder. When chk_loc is set, it first
 * asks WebSafeBase64 for a variant path built from the name and extension, and uses that path only
 * if such an asset exists.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.util.WebSafeBase64

class AssetHtmlFragment : Fragment() {

    companion object

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val ret = inflater.inflate(R.layout.asset_html_layout, container, false)
        webView = ret.findViewById(R.id.web_view)

        val args = arguments
        if (args?.containsKey("asset.html") == true) {
            var path = args.getString("asset.html")!!

            val chkLoc = args.getBoolean("chk_loc", false)
            if (chkLoc) {
                context?.assets?.let { am ->
                    // handle HTML document's base localization

                    val pathParts = path.split(".")
                    // Only a path with exactly one dot is split, e.g. "help.html" gives "help" and
                    // ".html"; a path with no dot or with several dots keeps its original value.
                    if (pathParts.size == 2) {
                        val pathPart1 = pathParts[0]
                        val pathPart2 = ".${pathParts[1]}"

                        val tmpPath = WebSafeBase64.buildAssetPath(pathPart1, pathPart2)
                        if (WebSafeBase64.assetExists(am, tmpPath)) {
                            path = tmpPath
                        }
                    }
                }
            }

            webView.loadUrl("file:///android_asset/$path")
        }

        return ret
    }
}
