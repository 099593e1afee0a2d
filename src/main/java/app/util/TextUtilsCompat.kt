package app.util

import android.widget.EditText

/**
 * Checks on the text of input fields.
 */
object TextUtilsCompat {

    /** Whether the field is empty; if so it shows [errorMsg] on the field (and takes the focus when asked). */
    fun validateNotEmpty(input: EditText, errorMsg: String, requestFocus: Boolean): Boolean {
        if (input.text.isNullOrBlank()) {
            input.error = errorMsg
            if (requestFocus) input.requestFocus()
            return true
        }
        input.error = null
        return false
    }

    /** Whether the field's text equals [text]. */
    fun equals(input: EditText, text: String, ignoreCase: Boolean): Boolean =
        input.text.toString().equals(text, ignoreCase)
}
