/*
 * Copies the content behind a Uri into a file inside baseDir, named from fileInfo, on the IO
 * dispatcher. It then stores that file and the BoundsCenterInitInfo read from it in the activity's
 * view model and returns that info.
 */
package com.miberen.mapapp.wizard

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.BoundsCenterInitInfo
import app.util.FileUtils2
import java.io.File

internal class CopyUriToFileSuspend(private val activity: AddMapAssistantActivity, private val uri: Uri, private val baseDir: File, private val fileInfo: FileUtils2.FileInfo) {

    suspend operator fun invoke() : BoundsCenterInitInfo? = withContext(Dispatchers.IO) {
        // A null stream from the resolver ends the call with an exception instead of a null
        // result.
        val ins = activity.contentResolver.openInputStream(uri) ?: throw IllegalStateException("can't be read $uri")
        val targetFile = File(baseDir, fileInfo.name)
        FileUtils2.copyStreamToFile(ins, targetFile)
        val vm = activity.getViewModel()
        vm.setMapFile(targetFile)
        val boundsCenterInitInfo = BoundsCenterInitInfo.fromFile(targetFile)
        vm.setBoundsCenterInitInfo(boundsCenterInitInfo)
        boundsCenterInitInfo
    }
}
