package app.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.ResourceIds2
import java.io.File

/**
 * Helper to share files via the FileProvider.
 */
object SharedFileHelper {

    /**
     * Get a [File] instance that resides in the 'shared' dir in the app's private domain.
     */
    fun getSharedFile(ctx: Context, fileName: String): File {
        return File(getSharedDir(ctx), fileName)
    }

    /**
     * Generate the URI to use with shareFile().
     */
    fun getShareUri(ctx: Context, sharedFile: File): Uri {
        AppLog.d("file    : " + sharedFile.absolutePath)

        // FileProvider.getUriForFile throws IllegalArgumentException unless this authority matches
        // a declared provider and the file lies in one of its configured paths.
        val authority = ctx.getString(ResourceIds2.authorityBase) + ".SharedFilesProvider"
        val uri = FileProvider.getUriForFile(ctx, authority, sharedFile)
        AppLog.d("file uri: " + uri)

        return uri
    }

    /**
     * Get the Directory that resides in the [Context]'s private domain and makes the content sharable.
     */
    fun getSharedDir(ctx: Context): File {
        // mkdir creates only this one level, and its result is not checked.
        val dir = File(ctx.filesDir, "shared")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    /**
     * Shares the given file per email.
     *
     * @param ctx The context to use. Preferably the current activity.
     * @param attachment The file to attach and share. Should be a private domain file that is added to the FileProvider paths.
     * @param recipient Optional: fill in a recipient for the email.
     * @param subject Subject for the email.
     */
    fun shareFile(ctx: Context, attachment: File, recipient: String?, subject: String) {
        val mimeType = MimeTypeResolver.getMimeType(attachment)
        // The MIME type is resolved from the file, and no mail body is sent.
        FileShareHelper.shareStream(ctx, getShareUri(ctx, attachment), recipient, subject, null, mimeType)
    }

    /**
     * Like shareFile, except the caller supplies the mail body and MIME type.
     */
    fun shareFileWithBody(
        ctx: Context,
        file: File,
        recipient: String?,
        subject: String,
        mailBody: String,
        mimeType: String
    ) {
        FileShareHelper.shareStream(ctx, getShareUri(ctx, file), recipient, subject, mailBody, mimeType)
    }
}
