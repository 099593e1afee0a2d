/*
 * Describes one selectable coordinate format: a FormatType, a display label, an enabled flag and a
 * priority that defaults to -1, plus an optional extra string that can be set after construction.
 * Equality and hashing use only type, enabled and priority, so two formats that differ only in
 * label or extra compare equal.
 */
package app.util

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class CoordinateFormat(
    private val type: FormatType,
    private val label: String,
    private val enabled: Boolean,
    private val priority: Int = -1
) {
    private var extra: String? = null
    private var index = 0

    fun getExtra(): String? {
        return extra
    }

    fun getIndex(): Int {
        return index
    }

    fun getLabel(): String {
        return label
    }

    fun getPriority(): Int {
        return priority
    }

    fun getType(): FormatType {
        return type
    }

    val isEnabled: Boolean
        get() = enabled

    fun setExtra(Extra: String?) {
        extra = Extra
    }

    /**
     * Codes are not the ordinals: no constant has code 6, and Generic, whose ordinal is 6, has
     * code 7.
     */
    enum class FormatType(val code: Int) {
        LatLon(0), LatLonDegMin(1), LatLonDegMinSec(2), UTM(3), MGRS(4), Proj4(5), Generic(7), Plugin(8);
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other === this) {
            return true
        }
        if (!(other is CoordinateFormat)) {
            return false
        }
        return EqualsBuilder().append(type, other.type).append(enabled, other.enabled).append(
                priority, other.priority).isEquals
    }

    /**
     * Hashes the same three fields as equals, in the same order, so equal objects get equal
     * hashes; change both methods together.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder().append(type).append(enabled).append(priority).toHashCode()
    }

    /**
     * The string form is the label alone.
     */
    override fun toString(): String {
        return label
    }
}
