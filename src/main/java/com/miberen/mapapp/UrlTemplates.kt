package com.miberen.mapapp

/**
 * Holder of URL templates.
 *
 */
class UrlTemplates {

    private val basePrefix = "9EEADi^^"
    private val hostPrefix = basePrefix + "E4a]2E=@8:D]4@>^"
    private val pathPrefix: String
    private val suffix = "C@FE6D]2E=@8:D]4@>^"
    private val templates = HashMap<Int, String>()

    /**
     * Decodes an encoded template string.
     */
    private fun decodeString(input: String): CharArray {
        // Characters with codes 33..126 are rotated by 47 within that range, and all other
        // characters are copied unchanged. Applying it twice returns the input.
        val len = input.length
        val out = CharArray(len)
        for (i in 0 until len) {
            val c = input[i]
            if (c.code in 33..126) {
                var co = c.code - 47
                if (co < 33) {
                    co = c.code + 47
                }
                out[i] = co.toChar()
            } else {
                out[i] = c
            }
        }

        return out
    }

    constructor(cacheFlags: Int) {
        // Only cacheFlags == 3 uses hostPrefix as the path prefix. Flags of 3 or more also replace
        // templates 0, 1 and 5.
        pathPrefix = if (cacheFlags == 3) hostPrefix else basePrefix + "E4]2E=@8:D]4@>igccb^2E=@8:D0H63^"

        templates[0] = ";D@?^v6Ew6:89E"
        templates[1] = ";D@?^v6Ep=EDu@C!@:?ED"
        templates[2] = "2A:^%C24<&A=@25]24E:@?"
        templates[3] = "2A:^p55(2JA@:?E]24E:@?"
        // An empty template makes id 4 resolve to the decoded path prefix alone.
        templates[4] = ""
        templates[5] = ";D@?^8ED"

        if (cacheFlags >= 3) {
            templates[0] = "DCE>^86Ew6:89E"
            templates[1] = "DCE>^86Et=6G2E:@?s2E2u@C!@:?ED"
            templates[5] = "=5D^8ED"
        }

        templates[6] = "2E=_8`D"
        templates[7] = basePrefix + "C@FE6D]2E=@8:D]4@>^" + "C@FE6n"
        templates[8] = hostPrefix + "=49<^4964<{2J6Cn"
        templates[9] = hostPrefix + "852=H>ED^86E(2CA65%:=6"
        templates[10] = hostPrefix + ":?5:46D^E:=6D6CG6CD];D@?"
        templates[11] = hostPrefix + ":?5:46D^:?56I024E:G60@?=J];D@?"
        templates[12] = hostPrefix + "DCE>^86Et=6G2E:@?!C@7:=6"
    }

    /**
     * Builds the URL with the given id.
     *
     * @param id Identifier of the url to be build
     * @return the decoded URL
     * @throws IllegalStateException if the ID is negative or too large for the internal list of URL templates.
     */
    fun buildUrl(id: Int): String {
        val templatesSize = templates.size
        // Valid ids are 0 until templates.size, currently 0..12.
        if (id < 0 || id >= templatesSize) {
            throw IllegalStateException("Invalid atl url")
        }

        val sb = StringBuilder()

        templates[id]?.let {
            // the path prefix is only prepended for the ids up to 5
            if (id <= 5) {
                sb.append(decodeString(pathPrefix)).append(decodeString(it))
            } else {
                sb.append(decodeString(it))
            }
        }

        // Never null here, because a non-null URL is passed in.
        return withBase(sb.toString(), WEB_API_BASE_PROPERTY)!!
    }

    companion object {
        /**
         * System property that, when set (e.g. "http://127.0.0.1:8089"), replaces the scheme, host and port of the
         * web API URLs built here. Unset: the URLs are left as they are.
         */
        const val WEB_API_BASE_PROPERTY = "mapapp.webapi.base"

        /**
         * Matches the scheme and authority at the start of the URL. A URL without a scheme is left
         * unchanged.
         */
        private val schemeAndHost = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*")

        /**
         * @return the given URL with its scheme and host (and port) taken from the system property [property] if set.
         */
        fun withBase(url: String?, property: String): String? {
            val base = System.getProperty(property)
            if (url == null || base.isNullOrEmpty()) return url
            return schemeAndHost.replaceFirst(url, Regex.escapeReplacement(base.trimEnd('/')))
        }
    }
}
