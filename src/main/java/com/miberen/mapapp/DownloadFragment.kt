/*
 * Shows a web page in a WebView and intercepts links whose URL ends with a configured extension,
 * turning them into downloads. confirmDownload looks up the file size on an IO thread and then
 * shows a ConfirmDialog. Its positive callback checks the storage permission on API 28 and lower,
 * requesting it with code 345 and resuming in onRequestPermissionsResult. enqueueDownload then
 * hands an ARequest to DownloadController and shows either a progress dialog or an error. When
 * show.go_back is set, a back action tracks the WebView's history.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dialogs.ConfirmDialog
import app.util.AppLog
import app.util.UnitFormatter
import app.util.DialogHelper
import com.miberen.mapapp.download.ARequest
import com.miberen.mapapp.download.DownloadController
import com.miberen.mapapp.download.DownloadProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/**
 * Download data on a HTTP supporting web view.
 */
class DownloadFragment : Fragment(), ConfirmDialog.Callback {

    /**
     * Assigned in onCreateView; onOptionsItemSelected relies on the view having been created.
     */
    private lateinit var webView: WebView
    /**
     * Set by confirmDownload and read by enqueueDownload, so the confirmation step must come
     * first.
     */
    private var contentUrl: String? = null
    private var pageUrl: String? = null
    private var downloadDir: File? = null
    private var contentTypeId: String = ""
    private var downloadName: String? = null
    private var downloadExt: String? = null
    private var mimeType: String? = null
    private var showGoBack = false
    /**
     * Refreshed after every page load and read by onPrepareOptionsMenu.
     */
    private var canGoBack = false

    private fun buildDestUri(ctx: Context): Uri {
        return Uri.fromFile(
            File(downloadDir ?: AppHelper.getMapFilesDir(ctx), (downloadName ?: contentUrl?.run {
                this.let {
                    it.lastIndexOf("/").takeIf { i -> i != -1 }?.run {
                        it.substring(this + 1)
                    } ?: it
                }
            })!!)
        )
    }

    private fun confirmDownload(url: String) {
        this.contentUrl = url

        CoroutineScope(Dispatchers.Main).launch {
            // A failed connection is logged and mapped to -1, the same value URLConnection reports
            // for an unknown length; the size is then left out of the message.
            val fileSize = withContext(Dispatchers.IO) {
                try {
                    URL(url).openConnection().apply {
                        connect()
                    }.contentLength.toLong()
                } catch (e: Exception) {
                    AppLog.e(e)
                    -1L
                }
            }

            // By the time the IO work returns, the fragment may be detached; in that case the
            // coroutine ends without showing a dialog.
            val ctx = context ?: return@launch
            val dlg = ConfirmDialog()
            dlg.arguments = Bundle().apply {
                // With a known size the message reads: the download label, then 'area.map' (12 MB)
                // ?
                val msg = StringBuilder(getString(R.string.download)).apply {
                    append(" '")
                    append(url.substring(url.lastIndexOf("/") + 1))
                    if (fileSize != -1L) {
                        append("' (")
                        append(UnitFormatter.formatBytesText(ctx, fileSize))
                        append(")")
                    }
                    append(" ?")
                }
                putString("msg", msg.toString())
                putString("bt.pos.txt", getString(R.string.download))
            }
            // Results come back through the ConfirmDialog.Callback methods below, and only the
            // two-argument onDialogPositive does anything.
            dlg.setTargetFragment(this@DownloadFragment, 123)
            DialogHelper.showChildDialog(this@DownloadFragment, dlg)
        }
    }

    private fun enqueueDownload() {
        val contentUrl = this.contentUrl ?: return
        val ctx = context ?: return
        // A null downloadName becomes an empty string here. Notifications, resuming and
        // verification are all switched off for these requests.
        val aReq = ARequest(contentUrl, buildDestUri(ctx), downloadName ?: "", contentTypeId).apply {
            showNotification = false
            resumable = false
            verified = false
        }

        // On success, the progress dialog receives the request itself and is told to finish the
        // activity when the download ends. On failure, an error dialog with only the positive
        // button shows the result message, or an empty one if there is none.
        val taskResult = DownloadController.getOrCreate(ctx).enqueue(ctx, aReq)
        if (taskResult.isSuccess) {
            val dlg = DownloadProgressDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("arequest", aReq)
                    putBoolean("finish_act_on_dl_finish", true)
                }
            }
            DialogHelper.showChildDialog(this, dlg)
        } else {
            val dlg = ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString("title", this@DownloadFragment.getString(R.string.error))
                    putString("msg", taskResult.message ?: "")
                    putBoolean("bt.neg.visible", false)
                }
            }
            DialogHelper.showChildDialog(this, dlg)
        }
    }

    override fun onDialogPositive(actionCode: Int) {}
    override fun onDialogNegative(actionCode: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every argument is optional; a missing key leaves the field's default in place.
        arguments?.run {
            if (containsKey("url")) {
                pageUrl = getString("url")
            }
            if (containsKey("dl.dir")) {
                downloadDir = File(getString("dl.dir")!!)
            }
            if (containsKey("contentTypeId")) {
                contentTypeId = getString("contentTypeId", "")
            }
            if (containsKey("dl.name")) {
                downloadName = getString("dl.name")
            }
            if (containsKey("dl.fext")) {
                downloadExt = getString("dl.fext")
            }
            if (containsKey("show.go_back")) {
                showGoBack = getBoolean("show.go_back")
            }
            if (containsKey("mime_type")) {
                mimeType = getString("mime_type")
            }
        }

        // The options menu is only requested when the back action is wanted.
        if (showGoBack) setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            // Item id 1 is the id that onOptionsItemSelected and onPrepareOptionsMenu look for.
            menu.add(
                Menu.NONE,
                1,
                Menu.NONE,
                R.string.previous_page
            )
                .setIcon(R.drawable.ic_arrow_back)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val vContent = inflater.inflate(R.layout.fragment_dl, container, false)
        webView = vContent.findViewById(R.id.web_view)
        webView.apply {
            webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Invalidating the menu makes onPrepareOptionsMenu enable or disable the back
                    // item to match the new history.
                    if (showGoBack) {
                        canGoBack = webView.canGoBack()
                        activity?.invalidateOptionsMenu()
                    }
                }

                // Returning true stops the WebView from loading the file and routes it to
                // confirmDownload instead. The match is case-sensitive: ".map" matches "a.map" but
                // not "a.MAP". Without downloadExt, every URL loads normally.
                override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                    downloadExt?.let {
                        if (urlString.endsWith(it)) {
                            confirmDownload(urlString)
                            return true
                        }
                    }

                    return false
                }
            }

            pageUrl?.run {
                loadUrl(this)
            }
        }

        return vContent
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == 1) {
            webView.goBack()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            menu.findItem(1)?.run {
                isEnabled = canGoBack
            }
        }
    }

    /**
     * Only the first result is checked, and only code 345, the one sent from onDialogPositive,
     * leads anywhere; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) return

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                345 -> enqueueDownload()
            }
        }
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        // The write permission is checked only on API 28 and lower; newer versions enqueue
        // straight away.
        if (Build.VERSION.SDK_INT <= 28) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 345)
                return
            }
        }
        enqueueDownload()
    }

    override fun onDialogCancelled(actionCode: Int) {}

}
