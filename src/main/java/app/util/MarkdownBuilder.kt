/*
 * Accumulates Markdown text in a single buffer: each heading or paragraph call appends one
 * complete line, and toString returns everything appended so far without clearing it.
 */
package app.util

/**
 * Creates Markdown strings. Simple processing for now.
 */
class MarkdownBuilder {

    private val buffer = StringBuilder()

    fun appendHeading(title: String, level: Int = 1) {
        buffer.append("#".repeat(level, "")).append(" ").appendLine(title)
    }

    fun appendParagraph(para: String) {
        buffer.appendLine(para)
    }

    override fun toString(): String {
        return buffer.toString()
    }
}
