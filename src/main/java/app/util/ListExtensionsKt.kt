package app.util

/**
 * Get (sublist view) the first [count] elements of this [List].
 *
 * Return a sublist view with min(size, [count]) elements.
 */
fun <T> List<T>.takeFirst(count: Int): List<T> = subList(0, minOf(size, count))
