/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, reusing one MessageDigest that
 * is created once and reset before each hash.
 */
package app.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {

    private var digest: MessageDigest? = null

    /**
     * If MD5 is unavailable, the error is only logged and digest stays null, so every later md5Hex
     * call throws IllegalStateException.
     */
    init {
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            AppLog.logErrorTagged(e)
        }
    }

    private fun digestBytes(string: String): ByteArray {
        if (digest == null) {
            throw IllegalStateException("no instance")
        }
        digest!!.reset()
        val bytes = string.toByteArray()
        digest!!.update(bytes)
        return digest!!.digest()
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking with 255 makes the byte unsigned, OR 256 forces three hex digits, and
            // substring(1) drops the extra digit so leading zeros stay: 10 gives 10a then 0a, and
            // -1 gives 1ff then ff.
            val s = Integer.toHexString(b.toInt() and 255 or 256).substring(1)
            sb.append(s)
        }
        return sb.toString()
    }

    /**
     * @param string The string to compute the MD5 hash for.
     * @return The hex hash value of the string
     */
    fun md5Hex(string: String): String {
        return bytesToHex(digestBytes(string))
    }
}
