/*
 * Gzip-compresses and decompresses whole byte arrays in memory by copying between streams into a
 * ByteArrayOutputStream.
 */
package app.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

fun ByteArray.compress(): ByteArray {
    val bos = ByteArrayOutputStream()
    GZIPOutputStream(bos).use { gos ->
        ByteArrayInputStream(this).use { bis ->
            bis.copyTo(gos)
        }
    }
    // Read only after use closes the gzip stream, which writes its trailer; earlier output would
    // be incomplete.
    return bos.toByteArray()
}

fun ByteArray.decompress(): ByteArray {
    val bos = ByteArrayOutputStream()
    GZIPInputStream(ByteArrayInputStream(this)).use { gzipStream ->
        bos.use { out ->
            gzipStream.copyTo(out)
        }
    }
    return bos.toByteArray()
}
