/*
 * Extensions that show a TextView with the given text, or set it to GONE when the text is null,
 * empty or whitespace only.
 */
package app.util

import android.view.View
import android.widget.TextView

fun TextView.setTextOrHide(c: CharSequence?) {
    if (c == null || c.isBlank()) {
        this.visibility = View.GONE
        return
    }
    this.text = c
    this.visibility = View.VISIBLE
}

fun TextView.setStringOrHide(string: String?) {
    if (string == null || string.isBlank()) {
        this.visibility = View.GONE
        return
    }
    this.text = string
    this.visibility = View.VISIBLE
}
