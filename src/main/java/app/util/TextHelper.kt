package app.util

// Some static text helper functions.

/**
 * Append the given string if it is not blank, preceded by [del] if the builder is not empty.
 */
fun StringBuilder.appendIfNotBlank(s: String?, del: String = ", ") {
    // Null or blank values are skipped entirely, delimiter included.
    if (s.isNullOrBlank()) return
    if (this.isNotEmpty()) {
        this.append(del)
    }
    this.append(s)
}

/**
 * @return The given sequence (delimited by ' ') as 'Proper' case.
 */
fun CharSequence.capitalizeWords(): String {
    var ret = ""
    this.split(" ").forEachIndexed { index, s ->
        var str = s
        if (str.isNotEmpty()) {
            // Only the first character is upper-cased; e.g. "hello wORLD" gives "Hello WORLD".
            str = if (str.length > 0) str[0].uppercaseChar() + str.substring(1) else str
            if (index > 0) ret += " "
            ret += str
        }
    }

    return ret
}

/**
 * The separator goes only between copies. E.g. "?".repeat(3) gives "?,?,?"; a count of 0 or less
 * gives "".
 */
fun String.repeat(count: Int, sep: String = ","): String {
    val sb = StringBuilder()
    for( i in 0 until count) {
        sb.append(this)
        if (i < count - 1) {
            sb.append(sep)
        }
    }
    return sb.toString()
}

// Splits by the given delimiters and drops blank parts; the named argument selects the standard library split.
fun CharSequence.split(vararg delimiter: String) =
    this.split(*delimiter, ignoreCase = false).filterNot { it.isBlank() }
