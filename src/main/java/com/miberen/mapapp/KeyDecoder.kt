package com.miberen.mapapp

import android.util.Base64

/**
 * Decodes the XOR-obfuscated strings stored in the code.
 */
object KeyDecoder {

    /**
     * Base64-decodes [encoded] and XORs the bytes with [key] less its last character (repeated): the stored strings
     * decode to URLs, keys and product ids only so.
     *
     * @throws IllegalArgumentException if [encoded] is not valid Base64.
     */
    fun xorDecrypt(encoded: String, key: String): String {
        val data = Base64.decode(encoded, Base64.DEFAULT)
        val keyBytes = key.toByteArray(Charsets.UTF_8).let { it.copyOf(it.size - 1) }
        val out = ByteArray(data.size) { i -> (data[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte() }
        return String(out, Charsets.UTF_8)
    }

    /**
     * Decodes an obfuscated string: Base64 first, then XOR with [key].
     *
     * @throws DecodeException if [encoded] can not be decoded.
     */
    @Throws(DecodeException::class)
    fun decode(encoded: String, key: String): String {
        try {
            return xorDecrypt(encoded, key)
        } catch (e: IllegalArgumentException) {
            throw DecodeException("Can not decode value", e)
        }
    }

    /** Thrown if an obfuscated string can not be decoded. */
    class DecodeException(message: String?, cause: Throwable?) : Exception(message, cause)
}
