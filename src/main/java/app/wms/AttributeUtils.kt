package app.wms

import org.xml.sax.Attributes

/**
 * Helpers to read typed values of SAX attributes.
 */
object AttributeUtils {

    /**
     * @return the attribute [name] as an Int, [defaultValue] if it is missing or not a number.
     */
    fun getInt(atts: Attributes, name: String, defaultValue: Int): Int {
        val value = atts.getValue(name) ?: return defaultValue
        return value.trim().toIntOrNull() ?: defaultValue
    }
}
