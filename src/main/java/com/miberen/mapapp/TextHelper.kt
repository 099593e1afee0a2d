/*
 * Small text utilities: concatenation, HTML parsing, and app string lookup, some of which append
 * suffixes in order.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

/**
 * Some text helper functions.
 */
object TextHelper {
    /**
     * Non-string parts are added through toString, so every part is appended in argument order.
     */
    fun concatParts(vararg parts: Any): String {
        val sb = StringBuilder()
        for (part in parts) {
            if (part is String) {
                sb.append(part)
            } else {
                sb.append(part.toString())
            }
        }
        return sb.toString()
    }

    @Suppress("DEPRECATION")
    fun fromHtml3(msg: String): Spanned {
        // Flag 0 is HtmlCompat's legacy parsing mode.
        return HtmlCompat.fromHtml(msg, 0)
    }

    fun getStringWithSuffix(context: Context?, @StringRes id: Int, vararg suffix: String): String {
        // A null context yields an empty string rather than throwing.
        context ?: return ""

        val sb = StringBuilder(getAppString(context, id))
        for (suf in suffix) {
            sb.append(suf)
        }
        return sb.toString()
    }

    fun appendSuffixes(msg: String, vararg suffix: String): String {
        val sb = StringBuilder(msg)
        for (suf in suffix) {
            sb.append(suf)
        }
        return sb.toString()
    }

    fun getAppString(context: Context?, @StringRes id: Int): String {
        // Without an application context a fixed error text is returned instead of the resource
        // string.
        if (context?.applicationContext == null) {
            return "err: frs!"
        }
        return context.applicationContext.resources.getString(id)
    }
}
