/*
 * Wraps an IllegalAccessException in a general Exception, keeping it as the cause.
 */
package errors

class LayoutException(cause: IllegalAccessException) : Exception(cause) {

}
