/*
 * Shared singleton entry point that RequestQueue.dispatchPending passes caught exceptions to.
 */
package app.prefs

object ErrorLogger {
    fun logError(exception: Throwable) {

    }
}
