/*
 * Keeps the result of the last check as an integer code and turns that code into a localized error
 * message. validate or a subclass's setState must run first. getErrorMessage maps codes 1, 2 and
 * EMPTY_VALUE to strings and returns null for any other code.
 */
package app.util

import android.content.Context
import app.resources.ResourceIdsH

abstract class ValidationState {
    /**
     * Starts at 0, so getErrorMessage returns null before any check.
     */
    private var state: Int = 0

    fun getErrorMessage(ctx: Context): String? {
        when (state) {
            1 -> return ctx.getString(ResourceIdsH.tooLongError)
            2 -> return ctx.getString(ResourceIdsH.tooShortError)
            EMPTY_VALUE -> return ctx.getString(ResourceIdsH.emptyValueError)
        }
        return null
    }

    protected fun setState(newState: Int) {
        state = newState
    }

    /**
     * Validate the object.
     *
     * @param obj The object to validate.
     * @return `true` if validation has passed, `false` otherwise.
     */
    open fun validate(obj: Any?): Boolean {
        if (obj == null) {
            state = EMPTY_VALUE
            return false
        }

        // A whitespace-only string such as " " counts as empty, the same as null.
        if (obj is String && obj.isBlank()) {
            state = EMPTY_VALUE
            return false
        }

        state = NO_VALIDATION_ERROR
        return true
    }

    companion object {
        const val NO_VALIDATION_ERROR: Int = 0

        const val EMPTY_VALUE: Int = 3
    }
}
