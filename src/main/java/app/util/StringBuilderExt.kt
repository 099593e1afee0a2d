package app.util

/**
 * Append the given value on a line of its own if it is not blank.
 */
fun StringBuilder.appendValue(value: String?) {
    appendIfNotBlank(value, "\n")
}
