package app.util

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.regex.Pattern

/**
 * Helpers that return XML fragments as strings. Most of them end the fragment with a newline.
 */
object XmlWriter {
    /**
     * Build an XML tag which has attributes.

     * @param tagName the tag name
     * *
     * @param attrName an array of attribute names for the tag
     * *
     * @param attrVal an array of attribute values - order and length must match attrName
     * *
     * @param selfClose if true, close the tag, false, leave the tag open
     * *
     * @return the new tag including the attributes, followed by a newline.
     */
    private fun buildTag(tagName: String, attrName: Array<String>, attrVal: Array<String>, selfClose: Boolean): String {
        // Names and values are paired by index, so the two arrays must have the same length.
        if (attrName.size != attrVal.size) {
            throw IllegalArgumentException("attribute names and values must have the same length.")
        }

        val tag = StringBuilder()
        tag.append("<").append(tagName)
        // + attributes
        run {
            var i = 0
            val u = attrName.size
            while (i < u) {
                // Names and values are written exactly as given.
                tag.append(" ").append(attrName[i]).append("=\"").append(attrVal[i]).append("\"")
                ++i
            }
        }
        // + close the tag, if not closed already
        if (selfClose) tag.append(" /")
        // The newline follows both the self-closed and the open form.
        tag.append(">\n")
        return tag.toString()
    }

    /**
     * Close an XML tag.

     * @param nn the tag name
     * *
     * @return the string to close the tag
     */
    fun closeTag(nn: String): String {
        return "</$nn>\n"
    }

    /**
     * escape a text string. characters "< > &" are escaped

     * @param text text string to escape
     * *
     * @return escaped text string
     */
    fun escape(text: String?): String {
        val result: String

        if (text == null) {
            result = ""
        } else {
            // '&' must be replaced first. Otherwise the '&' inside "&lt;" and "&gt;" would be
            // escaped again. Quotes are left unchanged.
            var escaped = text
            if (text.indexOf('&') != -1) {
                escaped = text.replace("&", "&amp;")
            }
            if (text.indexOf('<') != -1) {
                escaped = escaped.replace("<", "&lt;")
            }
            if (text.indexOf('>') != -1) {
                escaped = escaped.replace(">", "&gt;")
            }

            result = escaped
        }
        return result
    }

    fun detectEncoding(inStream: InputStream): String {
        val pattern = Pattern.compile("\"([A-Za-z0-9 -]+)\"")
        // Reads with the platform default charset, which is enough for an ASCII declaration. The
        // use block closes the caller's stream, so the stream cannot be read again afterwards.
        BufferedReader(InputStreamReader(inStream)).use { rd ->
            for (line in rd.lineSequence()) {
                var indexOne = line.indexOf("<?xml")
                if (indexOne != -1) {
                    indexOne = line.indexOf("encoding=")
                    if (indexOne != -1) {
                        pattern.matcher(line)
                        val m = pattern.matcher(line)
                        // The search starts at "encoding=", which skips earlier quoted values. For
                        // `<?xml version="1.0" encoding="UTF-8"?>` this returns "UTF-8", not
                        // "1.0".
                        if (m.find(indexOne)) {
                            return m.group(1)
                        }
                    }
                }
            }
        }
        // default encoding
        return "utf-8"
    }

    @Throws(IOException::class)
    fun detectEncodingFromUrl(url: URL): String {
        // The stream opened here is closed inside detectEncoding.
        val str = url.openStream()
        return detectEncoding(str)
    }


    /**
     * makes an element, filling in the tag and value

     * @param nn the tag
     * *
     * @param value the value of the element
     * *
     * @return the string for this element
     */
    fun elementFloat(nn: String, value: Float): String {
        // Float.toString gives text such as "1.5", or "1.0E10" for large values.
        return elementString(nn, java.lang.Float.toString(value))
    }

    /**
     * makes an element, filling in the tag and value

     * @param nn the tag
     * *
     * @param value the value of the element
     * *
     * @return the string for this element
     */
    fun elementString(nn: String, value: String?): String {
        if (value != null) {
            val inner = value.trim()
            // A null or blank value produces no element at all. Non-blank values are trimmed but
            // not escaped.
            if (inner.length > 0) {
                return "<" + nn + ">" + inner + "</" + nn + ">\n"
            }
        }
        return ""
    }

    /**
     * make an empty tag with attributes. The tag is closed by the method,
     * i.e. &lt;tagName attrName[0]="attrVal[0]" attrName[1]="attrVal[1]" ... /&gt;

     * @param nn the name of the tag
     * *
     * @param attrName an array of attribute names for the tag
     * *
     * @param attrVal an array of attribute values - order and length must match attrName
     * *
     * @return the tag, closed and followed by a newline
     */
    fun emptyTagWithAttributes(nn: String, attrName: Array<String>, attrVal: Array<String>): String {
        return buildTag(nn, attrName, attrVal, true)
    }

    /**
     * Start an XML tag.  Leaves the tag open, so that this can be used
     * to build a multi-line tag.  The close ("</tag>") must be written
     * explicitly.

     * @param nn the tag name
     * *
     * @return the string for the open tag, without a newline
     */
    fun openTag(nn: String): String {
        // No newline is added here. openTagNewline adds one.
        return "<$nn>"
    }


    /**
     * Start an XML tag which has an attribute.  Leaves the tag open, so that this can be used
     * to build a multi-line tag.  The close ("</tag>") must be written
     * explicitly.

     * @param nn the tag name
     * *
     * @param attrName the attribute name
     * *
     * @param attrVal the value for the attribute
     * *
     * @return the string for the open tag including the attribute, followed by a newline
     */
    fun openTagWithAttribute(nn: String, attrName: String, attrVal: String): String {
        return "<$nn $attrName=\"$attrVal\">\n"
    }


    /**
     * Start an XML tag which has attributes.  Leaves the tag open, so that this can be used
     * to build a multi-line tag.  The close ("</tag>") must be written
     * explicitly.

     * @param nn the tag name
     * *
     * @param attrName an array of attribute names for the tag
     * *
     * @param attrVal an array of attribute values - order and length must match attrName
     * *
     * @return the string for the open tag including the attributes, followed by a newline.
     */
    fun openTagWithAttributes(nn: String, attrName: Array<String>, attrVal: Array<String>): String {
        return buildTag(nn, attrName, attrVal, false)
    }

    fun openTagNewline(nn: String): String {
        return openTag(nn) + "\n"
    }
}
