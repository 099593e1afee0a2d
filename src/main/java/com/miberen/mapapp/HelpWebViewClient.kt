package com.miberen.mapapp

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Webview client for the help content.
 * Makes the web view visible once the page has finished loading.
 */
class HelpWebViewClient internal constructor() : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Revealing the view only after the page finishes keeps a partly loaded page out of sight
        // if the view starts hidden.
        view.visibility = View.VISIBLE
    }
}
