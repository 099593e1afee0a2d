/*
 * compress and decompress work on in-memory byte arrays; decompress throws an IOException on data
 * that is not GZIP.
 */
package util

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** GZIP-compress [data]. */
fun compress(data: ByteArray): ByteArray {
    val bos = ByteArrayOutputStream()
    // use closes the GZIP stream before toByteArray, which writes its trailer.
    GZIPOutputStream(bos).use { it.write(data) }
    return bos.toByteArray()
}

/** Undo [compress]. */
fun decompress(data: ByteArray): ByteArray = GZIPInputStream(data.inputStream()).use { it.readBytes() }
