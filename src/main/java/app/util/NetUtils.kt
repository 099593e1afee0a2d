package app.util

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class NetUtils {
    /**
     * Holds either the fetched text or the exception, never both; getResult, text and body all
     * return the same value.
     */
    class FetchResult {
        private val result: String?
        private val exception: Exception?
        private var status = -1

        constructor(result: String) {
            this.result = result
            exception = null
        }

        constructor(exception: Exception) {
            result = null
            this.exception = exception
        }

        fun getException(): Exception? {
            return exception
        }

        fun getResult(): String? {
            return result
        }

        /** The text fetched, null on error. */
        val text: String?
            get() = result

        fun body(): String? = result
    }

    /**
     * Downloads the text from the given Url.
     * Caution: must be executed in a Thread!

     * @param query the url to fetch
     * @param connectTimeout connect timeout in milliseconds
     * @param readTimeout read timeout in milliseconds
     * @param enc text-encoding (default: utf-8)
     * @return a result holding either the text or the exception that occurred.
     */
    fun fetchText(
        query: String,
        connectTimeout: Int = 5000,
        readTimeout: Int = 5000,
        enc: String = "utf8"
    ): FetchResult {
        try {
            val url = URL(query)
            // The cast fails for non-HTTP URLs; that is caught below and returned as a failed
            // result.
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout

            // Reading inputStream performs the request; HTTP error statuses and an unknown charset
            // name throw here and end up in the failed result.
            val r = BufferedReader(
                InputStreamReader(conn.inputStream, enc)
            )
            return FetchResult(r.use { it.readText() })
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            return FetchResult(e)
        }
    }

    /**
     * Downloads from a url to a given file.
     * Caution: must be executed in a Thread!

     * @return The HttpURLConnection object or null on error.
     */
    fun downloadFile(urlString: String, outFile: File): HttpURLConnection? {
        val url: URL
        val conn: HttpURLConnection
        val dataOutput: FileOutputStream

        // Opening the stream creates or truncates outFile before any data is fetched; any setup
        // failure returns null.
        try {
            url = URL(urlString)
            conn = url
                .openConnection() as HttpURLConnection
            dataOutput = FileOutputStream(outFile)
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            return null
        }

        try {
            // Both streams are closed even if the copy fails; on failure the partly written file
            // is not removed here.
            dataOutput.use { os ->
                conn.inputStream.use { i ->
                    val dataInput =
                        BufferedInputStream(i)
                    dataInput.copyTo(os)
                }
            }
            // Returned with its input stream already read and closed.
            return conn
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
        return null
    }

    companion object UrlUtils {
        fun appendQueryMarker(sb: StringBuilder) {
            val s = sb.toString()
            // E.g. "a?b=1" gets "&", "a" gets "?", and "a?" stays unchanged.
            if (s.endsWith("?") || s.endsWith("&")) return

            if (s.contains("?") || s.contains("&")) {
                sb.append("&")
                return
            }

            sb.append("?")
        }

        /**
         * Case-insensitive: the name must follow "?" or "&", e.g. "x?Zoom=3" has param "zoom".
         */
        fun hasQueryParam(url: String, param: String): Boolean {
            val withAmp = url.lowercase(Locale.ROOT).contains(
                "&" + param.lowercase(Locale.ROOT)
            )
            val withoutAmp = url.lowercase(Locale.ROOT).contains(
                "?" + param.lowercase(Locale.ROOT)
            )
            return withAmp || withoutAmp
        }
    }
}
