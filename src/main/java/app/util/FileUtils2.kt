package app.util

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Common file functions.
 */
object FileUtils2 {
    private var deletedCount = 0
    private val INVALID_CHARS = charArrayOf('/', '\n', '\r', '\t', '\u0000', '`', '?', '*', '\\', '<', '>', '|', '"', ':')
    private val DIRECTORY_FILTER = FileFilter { isDirectoryFilter(it) }
    private val FILE_FILTER = FileFilter { isNotDirectoryFilter(it) }

    private fun getLastPathSegmentName(uri: Uri): String? {
        if (uri.lastPathSegment.isNullOrBlank()) return null
        val lastSegment = uri.lastPathSegment ?: return null
        // lastPathSegment is decoded, so a document ID such as "primary:Download/a.pdf" still
        // holds slashes; only the part after the last one is kept, here "a.pdf".
        val sep = lastSegment.lastIndexOf('/')
        val name = if (sep == -1) lastSegment else lastSegment.substring(sep + 1)
        return name.ifBlank { null }
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    private fun isValidFileName(pName: String): Boolean {
        for (char in INVALID_CHARS) {
            if (pName.contains(char))
                return false
        }
        return true
    }

    private fun deleteDirectoryContents(sourceDir: File, task: ProgressTask, totalFiles: Int) {
        // task.done is only checked when a directory is entered, so files already listed in the
        // current directory are still deleted.
        if (task.done)
            return

        sourceDir.listFiles()?.let {
            for (file in it) {
                if (file.isDirectory)
                    deleteDirectoryContents(file, task, totalFiles)
                else {
                    file.delete()
                    task.onProgress(++deletedCount, totalFiles)
                }
            }
        }
        // Files and subdirectories go first because File.delete fails on a non-empty directory.
        sourceDir.delete()
    }

    private fun isDirectoryFilter(file: File): Boolean = file.isDirectory

    private fun saveToMediaStore(context: Context, file: File, fPath: String): String {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val filePath = Environment.DIRECTORY_DOWNLOADS + "/$fPath"

        val values = ContentValues()
        values.apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, filePath)
            // IS_PENDING = 1 keeps the entry hidden from other apps until the bytes are written;
            // it is cleared to 0 afterwards to publish it.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }

        val resolver = context.contentResolver
        resolver.insert(collection, values)?.let { uri ->
            resolver.openFileDescriptor(uri, "w").use {
                // The whole source file is read into memory in one go.
                ParcelFileDescriptor.AutoCloseOutputStream(it).write(file.readBytes())
            }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        // Returns the relative path, e.g. "Download/app/x.zip" for fPath "app/x.zip", not an
        // absolute path.
        return filePath
    }

    private fun copyToLegacyDownloads(file: File): String {
        val legacyDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        copyFileToDir(file, legacyDownloads)
        return legacyDownloads.absolutePath
    }

    private fun isNotDirectoryFilter(file: File): Boolean = !file.isDirectory

    private fun availableSpace(path: String): Long {
        val stat = StatFs(path)
        return stat.availableBytes
    }

    private fun queryDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        // "_data" holds the filesystem path of the row. Only the first row is read, and null is
        // returned when there are no rows or the column is missing.
        val projection = arrayOf("_data")
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor?.use {
            if (it.moveToFirst()) {
                try {
                    return it.getString(it.getColumnIndexOrThrow("_data"))
                } catch (ex: Exception) {
                    logError(ex)
                }
            }
        }
        return null
    }

    private fun countFiles(file: File?): Int {
        var count = 0
        if (file != null && file.isDirectory) {
            val counter = FileCounter()
            walkFiles(file, counter)
            count = counter.count
        }
        return count
    }

    /**
     * Returns the file extension, or null if there isn't one
     */
    fun getFileExtension(file: File): String? {
        return getExtensionFromName(file.name)
    }

    /**
     * Returns the file extension, or null if there isn't one
     */
    fun getExtensionFromName(fileName: String?): String? {
        if (fileName == null)
            return null
        // Only the last dot counts: "a.tar.gz" gives "gz", "a." gives "", and "a" gives null.
        val extOffset = fileName.lastIndexOf('.')
        if (extOffset == -1)
            return null
        return if (extOffset == fileName.length - 1)
            ""
        else
            fileName.substring(extOffset + 1)
    }

    /**
     * Tries to convert a URI to a File.
     * The URI scheme may be file://, content://
     * @return A File. null if the URI could not be mapped to a file
     */
    fun toFile(uri: Uri?): File? {
        if (uri == null)
            return null
        // A "/raw:" marker means the rest of the path is a plain filesystem path, so
        // "/document/raw:/storage/x.txt" becomes "/storage/x.txt" (5 is the length of "/raw:"). A
        // file that does not exist yields null.
        val index = uri.path!!.indexOf("/raw:")
        val file = File(if (index == -1) uri.path!! else uri.path!!.substring(index + 5))
        return if (file.exists()) file else null
    }

    /**
     * Gets filename and size of a file referenced by a URI
     * @param ctx The parent context
     * @param uri The URI of the file to query
     */
    fun getFileInfo(ctx: Context, uri: Uri): FileInfo? {
        try {
            val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
            // A failed query or missing column is logged and returns null instead of throwing.
            ctx.contentResolver.query(uri, columns, null, null, null)?.use {
                if (it.moveToFirst()) {
                    return try {
                        FileInfo(it.getString(it.getColumnIndexOrThrow(columns[0])),
                                it.getLong(it.getColumnIndexOrThrow(columns[1])))
                    } catch (ex: Exception) {
                        logError(ex)
                        null
                    }
                }
            }
        } catch (ex: Exception) {
            logError(ex)
        }
        return null
    }

    /**
     * Gets the filename of the source document specified by the given URI.
     * @param ctx The context.
     * @param uri The URI to query.
     * @return The display name, or the last path segment of the URI if there is none.
     */
    fun getDisplayName(ctx: Context, uri: Uri): String? {
        // Attempt to get the display name from the content resolver.
        val displayProjection = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME
        )

        var name: String? = null
        ctx.contentResolver.query(uri, displayProjection, null, null, null)?.use {
            // There's something to query from the cursor.
            if (it.moveToFirst()) {
                try {
                    name = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                } catch (ex: Exception) {
                    logError(ex)
                }
            }
        }
        // A blank display name is treated like a missing one, and the last path segment is used
        // instead.
        return if (name.isNullOrBlank()) getLastPathSegmentName(uri) else name
    }

    /**
     * Extract name from path
     * @param fileName The path name
     * @return The file name
     */
    fun getNameFromPath(fileName: String): String {
        // Both separators are accepted, so "a/b\\c.txt" gives "c.txt".
        val array = fileName.split("/", "\\")
        return if (array.isEmpty()) fileName else array[array.size - 1]
    }

    /**
     * Gets a list of files
     * @param startDir The folder to search
     * @return files An array of files
     */
    fun listNonDirectoryFiles(startDir: File): Array<File> {
        return startDir.listFiles(FILE_FILTER) ?: emptyArray()
    }

    @SuppressLint("NewApi")
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val type = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // This is for checking Main Memory
                if ("primary".equals(type[0], ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + type[1]
                }
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                return queryDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Media document IDs look like "image:123". The prefix picks the collection and
                // the number is matched against _id.
                val type = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                var contentUri: Uri? = null

                // Any other prefix leaves contentUri null, and the method falls through to return
                // null.
                when (type[0]) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                if (contentUri != null) {
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(
                        type[1]
                    )
                    return queryDataColumn(context, contentUri, selection, selectionArgs)
                }
            }
        }
        else if ("content".equals(uri.scheme!!, ignoreCase = true)) {
            return queryDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    /**
     * Removes invalid characters from a file name.
     * @param fileName The filename to sanitize.
     * @return A valid file name that can be used to create a new file.
     */
    fun sanitizeFileName(fileName: String): String {
        // Remove invalid characters first.
        return if (!isValidFileName(fileName)) {
            var result = fileName
            INVALID_CHARS.forEach {
                // Invalid characters are removed, not replaced: "a:b?.txt" becomes "ab.txt". A
                // name made only of invalid characters becomes empty.
                result = result.replace(it.toString(), "")
            }
            return result
        } else {
            fileName
        }
    }

    /**
     * Determines whether a directory is writable.
     *
     * @param dir The directory to check.
     * @return True if the directory was determined to be writable.
     */
    fun isDirWritable(dir: File): Boolean {
        // If the directory is, in fact, not writable, bail out.
        if (!dir.canWrite())
            return false

        return try {
            // Try creating a temp file. If it succeeds, it should mean that
            // we're able to write there.
            val tempFile = File.createTempFile(".writetest", null, dir)
            if (tempFile.exists())
                tempFile.delete()
            true
        } catch (ex: IOException) {
            logError(ex)
            false
        }
    }

    fun walkFiles(directory: File?, c: Callback) {
        if (directory?.isDirectory == true) {
            directory.listFiles()?.let {
                if (it.isEmpty())
                    return
                for (file in it) {
                    if (c.isCancelled)
                        return
                    // Directories are descended into and never reported. Cancellation is checked
                    // before every entry, including inside subdirectories.
                    if (file.isDirectory && !c.isCancelled)
                        walkFiles(file, c)
                    else
                        c.onResult(file)
                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun addToZip(zOut: ZipOutputStream, file: File, zPath: String? = null, bufferSize: Int = 8) {
        FileInputStream(file).use {
            val entry = ZipEntry(if (zPath == null) file.name else "$zPath/${file.name}")
            zOut.putNextEntry(entry)
            it.copyTo(zOut)
            zOut.closeEntry()
        }
    }

    /**
     * Rounds up a number to a multiple of another
     */
    fun roundUpToMultiple(numToRound: Long, blockSize: Long): Long {
        // e.g. numToRound 10 and blockSize 4 gives 2 whole blocks, so the result is 3 * 4 = 12.
        val multiple = (numToRound / blockSize).toInt()
        return (multiple + 1) * blockSize
    }

    /**
     * Copies an InputStream to a file.
     * Closes the InputStream when done
     * @param inStream The InputStream to read from
     * @param destFile The File to write to
     */
    @Throws(FileNotFoundException::class)
    fun copyStreamToFile(inStream: InputStream, destFile: File) {
        inStream.use { inputStream ->
            destFile.outputStream().use {
                inputStream.copyTo(it)
            }
        }
    }

    /**
     * Copies a file to another location.
     * @param src The file to copy
     * @param dest Where to copy to
     */
    fun copyFile(src: File, dest: File) {
        copyChannels(FileInputStream(src), FileOutputStream(dest))
    }

    /**
     * Copies a file to another location.
     * @param src The file to copy
     * @param dest Where to copy to
     */
    fun copyChannels(src: FileInputStream, dest: FileOutputStream) {
        var sourceChannel: FileChannel? = null
        var destChannel: FileChannel? = null
        try {
            sourceChannel = src.channel
            destChannel = dest.channel
            // Both channels and both streams are closed in the finally block, even if the transfer
            // throws.
            sourceChannel?.transferTo(0, sourceChannel.size(), destChannel)
        } finally {
            sourceChannel?.close()
            destChannel?.close()
            src.close()
            dest.close()
        }
    }

    /**
     * Copies a file into a given directory and keeps the file name.
     * If a file with the same name already exists in the directory, it will
     * be overwritten.
     * @param src The file to copy.
     * @param destDir The destination directory.
     * @return The copied file.
     * @throws IOException if the destination file could not be created.
     */
    fun copyFileToDir(src: File, destDir: File): File {
        if (!destDir.isDirectory || !destDir.exists())
            throw IllegalArgumentException("destDir must be a directory and exist")

        // An existing file with the same name is truncated and overwritten.
        val destFile = File(destDir, src.name)
        copyFile(src, destFile)
        return destFile
    }

    fun saveFile(ctx: Context, file: File, fPath: String): String {
        // Below Q the file goes into the public Downloads folder, fPath is ignored, and the
        // folder's absolute path is returned. From Q on, MediaStore is used and a relative path is
        // returned.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            copyToLegacyDownloads(file)
        else
            saveToMediaStore(ctx, file, fPath)
    }

    /**
     * Creates all needed directories for a given file
     * @param root The folder that the path is in
     * @param fPath The file path
     * @param createNoMedia Whether a .nomedia file should be created
     * @return The number of directories that were created
     */
    fun createDirectories(root: File, fPath: String, createNoMedia: Boolean): Int {
        var created = 0
        val dirs = fPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val fullPath = StringBuilder()
        try {
            // The last segment is taken as the file name and is not created: "a/b/c.txt" creates
            // "a" and then "a/b". A trailing slash is dropped first, so "a/b/" only creates "a".
            for (i in 0 until dirs.size - 1) {
                fullPath.append(dirs[i])
                val dirFile = File(root, fullPath.toString())
                if (!dirFile.exists())
                    // Only directories made by this call are counted and given a .nomedia file.
                    // Existing ones are left alone.
                    if (dirFile.mkdir()) {
                        created++
                        if (createNoMedia) {
                            try {
                                val noMedia = File(dirFile, ".nomedia")
                                if (!noMedia.exists())
                                    noMedia.createNewFile()
                            } catch (ex: IOException) {
                                logError(ex)
                            }
                        }
                    }
                fullPath.append("/")
            }
        } catch (ex: Exception) {
            logError(ex)
        }
        return created
    }

    /**
     * Deletes an entire folder and all its contents.
     */
    fun deleteRecursively(sourceDir: File?) {
        if (sourceDir?.isDirectory == true) {
            sourceDir.listFiles()?.let {
                for (file in it) {
                    if (file.isDirectory)
                        deleteRecursively(file)
                    else
                        file.delete()
                }
                // The directory itself is only deleted when listFiles returned a listing.
                sourceDir.delete()
            }
        }
    }

    /**
     * Deletes a folder while running a task with optional progress
     * @param file The file to delete
     * @param task The task
     */
    fun deleteFolder(file: File?, task: ProgressTask?) {
        if (file != null && file.isDirectory) {
            if (task == null) {
                deleteRecursively(file)
                return
            }
            val totalFiles = countFiles(file)
            // deletedCount is shared by the whole recursion, so it is reset once here before the
            // walk starts.
            deletedCount = 0
            deleteDirectoryContents(file, task, totalFiles)
        }
    }

    /**
     * Returns the available space on the device
     * @param path  The file path
     */
    fun getAvailableSpace(path: File?): Long {
        // A null path is reported as 0 bytes free.
        return if (path == null) {
            // Out of space
            0
        } else {
            availableSpace(path.absolutePath)
        }
    }

    /**
     * Gets the block size of a file
     * @param cacheRoot The file path
     */
    fun getBlockSize(cacheRoot: File?): Long {
        // 8192 is kept when StatFs rejects the path with an IllegalArgumentException.
        var blockSize: Long = 8192
        if (cacheRoot == null)
            throw IllegalArgumentException("Cache root must not be null")
        try {
            val stats = StatFs(cacheRoot.absolutePath)
            blockSize = stats.blockSizeLong.toInt().toLong()
        } catch (ex: IllegalArgumentException) {
            logError(ex)
        }
        return blockSize
    }

    /**
     * Gets a list of subdirectories
     * @param startDir The folder to search
     * @return folders An array of subfolder files
     */
    fun listDirectories(startDir: File): Array<File> {
        return startDir.listFiles(DIRECTORY_FILTER) ?: emptyArray()
    }

    /**
     * Gets a file reference and creates the path if it does not exist yet
     * @param fName The path
     * @param fRoot The folder that the path is in
     * @param createNomedia If true, it will add a .nomedia file to each created path
     */
    fun getOrCreateFile(fRoot: File, fName: String, createNomedia: Boolean): File {
        val file = File(fRoot, fName)
        val parent = file.parentFile
        // Only the parent directories are created. The returned file itself may not exist yet.
        if (parent?.exists() == false) {
            createDirectories(fRoot, fName, createNomedia)
        }
        return file
    }

    /**
     * Attempts to get the file extension of a file referenced by a URI
     * @param ctx The parent context
     * @param uri The URI of the file to query
     */
    fun getFileName(ctx: Context, uri: Uri): String? {
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        ctx.contentResolver.query(uri, columns, null, null, null)?.use {
            if (it.moveToFirst())
                return getExtensionFromName(it.getString(
                    it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
        }
        // When the query returns no row, the extension is taken from the URI path instead.
        return getExtensionFromName(uri.path)
    }

    data class FileInfo(
        val name: String,
        val size: Long
    )

    /**
     * walkFiles never passes directories to onResult, so this counts files only. That matches the
     * one progress step per deleted file in deleteDirectoryContents.
     */
    private class FileCounter : Callback.BaseCallback() {
        var count: Int = 0
            private set
        fun visitFile(t: File) {
            ++count
        }
        override fun onResult(item: Any?) {
            visitFile(item as File)
        }
    }
}
