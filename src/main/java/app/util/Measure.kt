/*
 * Pairs a value string with a MeasureUnit, or with a caller-supplied label for CUSTOM, and renders
 * it for display. formatWithValue joins the value with formatUnit. formatUnit returns the custom
 * label for CUSTOM and otherwise asks the companion's unitName for a localized label from string
 * resources, chosen by TextStyle2. The companion also builds entries for selection lists and picks
 * unit sets per measurement-system code. Instances are mutable: withValue replaces unit and value
 * in place, so every holder of a shared instance sees the change.
 */
package app.util

import android.content.Context
import com.miberen.mapapp.R

/**
 * A value with its measure unit, to represent data like accuracy, altitude, areas, durations etc.
 */
class Measure {

    /**
     * Every unit except CUSTOM has a branch in unitName. CUSTOM is shown through the custom label
     * instead. The TIME_ entries map to format strings rather than plain unit names.
     */
    enum class MeasureUnit {
        M, KM, KMH, DEGREES, MILS_NATO_6400, MILS_NAUTICAL, ACCELERATIONS,
        FOOT, MILE, YARD, MPH, KNOTS, NAUTICAL_MILE,
        AREA_QM, AREA_QKM, AREA_HECTAR, AREA_SQUAREFOOT, AREA_ACRE, AREA_SQUAREMILE,
        TIME_DURATION_DD_HH, TIME_DURATION_HH_MM_SS, TIME_DURATION_HH_MM, TIME_DURATION_MM_SS, TIME_MOMENT_HH_MM_SS, TIME_MOMENT_HH_MM,
        BYTES, KILOBYTES, MEGABYTES, GIGABYTES, TERABYTES, PETABYTES,
        BPS, KBPS, MBPS, GBPS,
        CUSTOM
    }

    /**
     * LONG selects full names. NORMAL, SHORT and null all get the short resource, except that
     * NORMAL alone gives MILS_NATO_6400 its longer "mil (NATO/6400)" label.
     */
    enum class TextStyle2 { NORMAL, SHORT, LONG }

    /**
     * All three fields may be null. rawUnit and rawValue also change through withValue, while
     * customLabel is set only by the constructor.
     */
    private var rawUnit: MeasureUnit?
    private var rawValue: String?
    private var customLabel: String?

    constructor(ml: MeasureUnit?, customLabel: String?, value: String?) {
        this.rawUnit = ml
        this.rawValue = value
        this.customLabel = customLabel
    }

    /**
     * With no arguments, unit, value and custom label are all null, so formatUnit and toString
     * both return an empty string.
     */
    constructor(ml: MeasureUnit? = null, value: String? = null) : this(ml, null, value)

    fun getUnit(): MeasureUnit? {
        return this.rawUnit
    }

    val value: String?
        get() = this.rawValue

    /**
     * A null unit gives an empty string. CUSTOM returns the label given at construction, or an
     * empty string if there is none. Every other unit goes to unitName with the requested style,
     * and a null style there yields short labels.
     */
    fun formatUnit(ctx: Context, style: TextStyle2? = TextStyle2.NORMAL): String {
        val ml: MeasureUnit? = rawUnit
        if (ml == null) return ""
        if (ml == MeasureUnit.CUSTOM) {
            return customLabel ?: ""
        }
        return unitName(ctx, ml, style)
    }

    /**
     * Overwrites this instance's unit and value and returns the same object for chaining. The
     * custom label is kept, so switching to CUSTOM reuses any label given at construction.
     */
    fun withValue(unit: MeasureUnit, value: String): Measure {
        this.rawUnit = unit
        this.rawValue = value
        return this
    }

    /**
     * Returns only the raw value, without the unit; a null value becomes an empty string.
     */
    override fun toString(): String {
        return rawValue ?: ""
    }

    /**
     * The null checks come down to this: two measures are equal when unit, value and custom label
     * all match. A pair where only one label is null never matches. Any argument that is not a
     * Measure, including null, gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Measure) {
            if (other.customLabel != null && this.customLabel == null) {
                return false
            }
            if (other.customLabel == null && this.customLabel != null) {
                return false
            }
            if (other.customLabel == null && this.customLabel == null) {
                return (other.rawUnit == this.rawUnit && other.rawValue == this.rawValue)
            }

            return (other.rawUnit == this.rawUnit && other.rawValue == this.rawValue && other.customLabel == this.customLabel)
        }
        return false
    }

    /**
     * SHORT joins value and unit with no space, and every other style, including null, puts one
     * space between them. For example, value "12" with DEGREES gives "12°" for SHORT and "12 °"
     * otherwise.
     */
    fun formatWithValue(ctx: Context, style: TextStyle2? = TextStyle2.NORMAL): String {
        if (style == TextStyle2.SHORT) {
            return rawValue + formatUnit(ctx, style)
        } else {
            return rawValue + " " + formatUnit(ctx, style)
        }
    }

    /**
     * formatter returns this same companion object, so Measure.formatter and Measure.UnitFormatter
     * refer to one instance.
     */
    companion object UnitFormatter {
        /** This formatter (callers name it `Measure.formatter`). */
        val formatter: UnitFormatter get() = this

        /**
         * Method for providing compact units format set for editing and selecting list, like:
         * "long name (short name)". If units representation is the same in short and long format only one is returned.
         */
        fun unitDisplayName(ctx: Context, unit: MeasureUnit): String {
            // Units whose label ignores style, such as KMH, DEGREES or the byte units, produce the
            // same text twice and so return a single name. MILS_NATO_6400 gives "mil" for both
            // LONG and SHORT, so it shows just "mil".
            val fullName = unitName(ctx, unit, TextStyle2.LONG)
            val shortName = unitName(ctx, unit, TextStyle2.SHORT)
            if (fullName != shortName) return "$fullName (${shortName})"
            return fullName
        }

        /**
         * Method for providing default unit name format.
         */
        fun unitName(
            ctx: Context, unit: MeasureUnit, style:
            TextStyle2?
        ): String {
            // Only LONG picks the full resource, and any other style, including null, picks the
            // short one. CUSTOM has no branch and falls to else, which returns an empty string.
            // TIME_MOMENT_HH_MM_SS and TIME_MOMENT_HH_MM reuse the duration format strings.
            var unitLabel: String = when (unit) {
                MeasureUnit.M -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_meters) else ctx.getString(R.string.gui_units_meters_short)
                MeasureUnit.KM -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_kilometers) else ctx.getString(R.string.gui_units_kilometers_short)
                MeasureUnit.KMH -> ctx.getString(R.string.gui_units_km_ph)
                MeasureUnit.DEGREES -> "°"
                MeasureUnit.MILS_NATO_6400 -> if (style == TextStyle2.NORMAL) "mil (NATO/6400)" else "mil"
                MeasureUnit.MILS_NAUTICAL -> "mil (naut.)"
                MeasureUnit.ACCELERATIONS -> "m/s²"
                MeasureUnit.FOOT -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_feet) else ctx.getString(R.string.gui_units_feet_short)
                MeasureUnit.YARD -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_yards) else ctx.getString(R.string.gui_units_yards_short)
                MeasureUnit.MILE -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_miles) else ctx.getString(R.string.gui_units_miles_short)
                MeasureUnit.MPH -> ctx.getString(R.string.gui_units_mi_ph)
                MeasureUnit.KNOTS -> ctx.getString(R.string.gui_units_knots)
                MeasureUnit.NAUTICAL_MILE -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_nautical_miles) else ctx.getString(R.string.gui_units_nautical_miles_short)
                MeasureUnit.AREA_QM -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_area_qm) else ctx.getString(R.string.gui_units_area_qm_short)
                MeasureUnit.AREA_QKM -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_area_qkm) else ctx.getString(R.string.gui_units_area_qkm_short)
                MeasureUnit.AREA_HECTAR -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_area_hectare) else ctx.getString(R.string.gui_units_area_hectare_short)
                MeasureUnit.AREA_SQUAREFOOT -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_area_sqft) else ctx.getString(R.string.gui_units_area_sqft_short)
                MeasureUnit.AREA_ACRE -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_area_acre) else ctx.getString(R.string.gui_units_area_acre_short)
                MeasureUnit.AREA_SQUAREMILE -> if (style == TextStyle2.LONG) ctx.getString(R.string.gui_units_area_sqml) else ctx.getString(R.string.gui_units_area_sqml_short)
                MeasureUnit.TIME_DURATION_DD_HH -> ctx.getString(R.string.gui_duration_days_hours_fmt)
                MeasureUnit.TIME_DURATION_HH_MM_SS -> ctx.getString(R.string.gui_duration_hours_minutes_seconds_fmt)
                MeasureUnit.TIME_DURATION_HH_MM -> ctx.getString(R.string.gui_duration_hours_minutes_fmt)
                MeasureUnit.TIME_DURATION_MM_SS -> ctx.getString(R.string.gui_duration_minutes_seconds_fmt)
                MeasureUnit.TIME_MOMENT_HH_MM_SS -> ctx.getString(R.string.gui_duration_hours_minutes_seconds_fmt)
                MeasureUnit.TIME_MOMENT_HH_MM -> ctx.getString(R.string.gui_duration_hours_minutes_fmt)
                MeasureUnit.BYTES -> ctx.getString(R.string.gui_units_byte)
                MeasureUnit.KILOBYTES -> ctx.getString(R.string.gui_units_kbyte)
                MeasureUnit.MEGABYTES -> ctx.getString(R.string.gui_units_mbyte)
                MeasureUnit.GIGABYTES -> ctx.getString(R.string.gui_units_gbyte)
                MeasureUnit.TERABYTES -> ctx.getString(R.string.gui_units_tbyte)
                MeasureUnit.PETABYTES -> ctx.getString(R.string.gui_units_pbyte)
                MeasureUnit.BPS -> ctx.getString(R.string.gui_units_bps)
                MeasureUnit.KBPS -> ctx.getString(R.string.gui_units_kbps)
                MeasureUnit.MBPS -> ctx.getString(R.string.gui_units_mbps)
                MeasureUnit.GBPS -> ctx.getString(R.string.gui_units_gbps)
                else -> ""
            }
            return unitLabel
        }

        /**
         * Method for providing list of reasonable length units for specified distance format system like metric or imperial.
         */
        fun lengthUnitsForSystem(system: Int): List<MeasureUnit> {
            // Codes 1, 2 and 3 select metric, imperial and nautical. Any other code, including 0
            // or a negative value, falls back to the metric list.
            when (system) {
                /* metric system */
                1 -> return listOf(MeasureUnit.M, MeasureUnit.KM)
                /* imperial system */
                2 -> return listOf(MeasureUnit.MILE, MeasureUnit.FOOT, MeasureUnit.YARD)
                /* nautical system */
                3 -> return listOf(MeasureUnit.NAUTICAL_MILE)
                else -> return listOf(MeasureUnit.M, MeasureUnit.KM)
            }
        }

        /**
         * Method for providing list of reasonable area units for specified distance format system like metric or imperial.
         */
        fun areaUnitsForSystem(system: Int): List<MeasureUnit> {
            // Only codes 1 and 2 are told apart. Code 3, nautical in lengthUnitsForSystem, and any
            // unknown code get the metric area units.
            when (system) {
                /* metric system */
                1 -> return listOf(
                    MeasureUnit.AREA_QM,
                    MeasureUnit.AREA_QKM,
                    MeasureUnit.AREA_HECTAR
                )
                /* imperial system */
                2 -> return listOf(
                    MeasureUnit.AREA_SQUAREMILE,
                    MeasureUnit.AREA_SQUAREFOOT,
                    MeasureUnit.AREA_ACRE
                )
                else -> return listOf(
                    MeasureUnit.AREA_QM,
                    MeasureUnit.AREA_QKM,
                    MeasureUnit.AREA_HECTAR
                )
            }
        }
    }
}
