/*
 * String helpers: ellipsize shortens text to maxChars including a trailing ellipsis, and join
 * concatenates array items with the separator only between them.
 */
package app.util

object TextUtils2 {
    fun ellipsize(s: String, maxChars: Int, onWordBoundary: Boolean = false): String {
        if (s.length <= maxChars) {
            return s
        }

        // maxChars − 1 characters plus the ellipsis make maxChars; in word-boundary mode a space
        // is used only if it lies in the second half, e.g. maxChars 10 needs a space at index 5 or
        // later.
        val longTextCrop = s.substring(0, maxChars -1)

        return if (onWordBoundary) {
            val lastSpaceIdx = longTextCrop.lastIndexOf(' ')
            if (lastSpaceIdx != -1 && lastSpaceIdx >= maxChars / 2) {
                s.substring(0, lastSpaceIdx) + '\u2026'
            } else {
                longTextCrop + '\u2026'
            }
        } else {
            longTextCrop + '\u2026'
        }
    }

    fun join(stringArr: Array<String>, sep: String = ","): String {
        val sb = StringBuilder()
        for ((idx, str) in stringArr.withIndex()) {
            sb.append(str)
            if (idx < stringArr.size - 1) {
                sb.append(sep)
            }
        }

        return sb.toString()
    }
}
