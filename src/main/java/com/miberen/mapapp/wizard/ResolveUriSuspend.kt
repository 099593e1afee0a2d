/*
 * Runs map format detection for a Uri on the IO dispatcher and returns whatever
 * MapImporter.detectMapFormat reports.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.MapImporter

internal class ResolveUriSuspend(private val context: Context, private val uri: Uri) {

    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        MapImporter.detectMapFormat(context, uri)
    }
}
