package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Shares streams (files behind a content Uri) and text with other apps via a chooser.
 */
object FileShareHelper {

    /**
     * Share the content behind [uri] (e.g. as a mail attachment).
     *
     * @param recipient Optional recipient (email address).
     * @param subject Subject / title of the share.
     * @param body Optional text to send along.
     * @param mimeType The mime type of the content.
     */
    @JvmStatic
    fun shareStream(ctx: Context, uri: Uri, recipient: String?, subject: String?, body: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType ?: "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fillExtras(this, recipient, subject, body)
        }
        startChooser(ctx, intent, subject)
    }

    /**
     * Share plain [text].
     */
    @JvmStatic
    fun shareText(ctx: Context, recipient: String?, subject: String?, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            fillExtras(this, recipient, subject, text)
        }
        startChooser(ctx, intent, subject)
    }

    private fun fillExtras(intent: Intent, recipient: String?, subject: String?, body: String?) {
        if (!recipient.isNullOrBlank()) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body)
    }

    private fun startChooser(ctx: Context, intent: Intent, title: String?) {
        val chooser = Intent.createChooser(intent, title)
        if (ctx !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}
