package app.util

/**
 * Helper methods to convert an `int[]` to and from a String.
 */
object IntListCodec {

    /**
     * Convert an `int[]` to a semicolon separated String.
     *
     * @param intArray the `int[]` to be converted
     * @return a semicolon separated String of the given ints
     */
    fun toSemicolonString(intArray: IntArray?): String {
        // Both null and empty input give "", so the two cannot be told apart after a round trip.
        if (intArray == null || intArray.isEmpty()) return ""
        val size = intArray.size
        val sb = StringBuilder()
        for (i in 0 until size) {
            sb.append(intArray[i].toString())
            if (i < size - 1)
                sb.append(';')
        }
        return sb.toString()
    }

    /**
     * Parse the given String and create an `int[]`.
     *
     * @param s the String
     * @return `int[]` or null
     */
    fun parseIntList(s: String?): IntArray? {
        s ?: return null
        // An empty string parses to an empty array, and only null input returns null.
        if (s.isEmpty()) return IntArray(0)
        val tokens = s.split(';')
        return IntArray(tokens.size) {
            // Throws NumberFormatException on any non-integer token, including the empty token
            // left by a trailing ';'.
            tokens[it].toInt()
        }
    }

    enum class MinMax(val label: String) {
        /** Minimum */
        MIN("MIN"),
        /** Maximum */
        MAX("MAX")
    }
}
