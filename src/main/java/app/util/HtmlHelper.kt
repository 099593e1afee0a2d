package app.util

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

object HtmlHelper {

    private fun Spanned.toHtml(): String {
        return Html.toHtml(this, Html.FROM_HTML_MODE_COMPACT)
    }

    fun String.fromHtml(): CharSequence {
        return Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Get HTML content as [Spanned] resource properly formatted with the given arguments.
     *
     * @param resId The resource ID.
     * @param args The arguments to pass.
     *
     * @return The formatted content as [Spanned].
     */
    fun Context.formatHtmlResource(resId: Int, vararg args: String): CharSequence {
        // Arguments are HTML-escaped so characters like < or & show as text instead of being read
        // as markup.
        val htmlEscapedArray = Array(args.size) { idx ->
            TextUtils.htmlEncode(args[idx])
        }

        // getText keeps the resource's styling spans; turning them into HTML tags lets the
        // placeholders be filled and the styling parsed back afterwards.
        val text = SpannedString(this.getText(resId)).toHtml()
        // The format specifiers must survive the HTML conversion, and too few arguments make
        // String.format throw.
        val formattedText = String.format(text, *htmlEscapedArray)

        return formattedText.fromHtml()
    }

    /**
     * Check if the given text is null or blank in which case the given default text is used instead.
     * Otherwise the provided text is set.
     * If [isHtml] is `true` the given text is used as [Spanned] after [Html.fromHtml]
     *
     * @param text The text set to the [TextView] by this helper.
     * @param defText The text to set if [text] is blank or null.
     * @param isHtml `true` if the text should be handled as html (default: `false`).
     */
    fun TextView.setTextOrDefault(text: String?, defText: String, isHtml: Boolean = false) {
        when {
            // Whitespace-only text counts as missing and gets the default.
            text.isNullOrBlank() -> this.text = defText
            else -> this.text = if (isHtml) text.fromHtml() else text
        }
    }

    /**
     * Check if the given text is blank or null.
     * If so set the visibility to [View.GONE].
     * Otherwise set the given text and set the visibility to [View.VISIBLE].
     *
     * @param text The text to set if not blank or null.
     * @param isHtml `true` if the given text is in HTML format.
     */
    fun TextView.setTextOrHide(text: String?, isHtml: Boolean = false) {
        when {
            // A hidden view keeps whatever text it had before.
            text.isNullOrBlank() -> this.visibility = View.GONE
            else -> {
                this.text = if (isHtml) text.fromHtml() else text
                this.visibility = View.VISIBLE
            }
        }

    }

    // WMS screens: the same, called with the view as first argument
    @JvmName("setTextOrDefaultOn")
    fun setTextOrDefault(tv: TextView, text: String?, defText: String, isHtml: Boolean = false) = tv.setTextOrDefault(text, defText, isHtml)

    /**
     * The extensions compile to the same JVM signatures as these functions, so distinct JVM names
     * are needed.
     */
    @JvmName("setTextOrHideOn")
    fun setTextOrHide(tv: TextView, text: String?, isHtml: Boolean = false) = tv.setTextOrHide(text, isHtml)
}
