/*
 * Holds built-in defaults for the line width, color and type preferences of map overlays: location
 * overlay, live track, track, route, route edit and navigation route. The defaults are built once
 * per instance from resources. Line widths are stored as seek-bar progress:
 * FloatSeekBarBinder.valueToProgress places the medium dimension between the narrow and wide ones.
 * initDefaults copies most of these into a given SharedPreferences. It does so once, guarded by a
 * flag in a separate "_colors_and_style" file, unless forced. The companion hands out the instance
 * through LazyHolder. It also offers static getters that turn stored preferences back into pixel
 * sizes, colors, coordinate types or a scale. Each getter falls back to a resource value when the
 * preference is unset or unknown.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.FloatSeekBarBinder
import nav.NavigationStyle
import app.util.AppLog
import app.util.MathUtils
import com.miberen.mapapp.CoordinateLayer as GridOverlay
import java.util.HashMap

/**
 * Keeps the default values for colors and styles.
 */
class RouteStylePrefs private constructor(context: Context) {

    /**
     * Values are Int (progress or color), Float (route edit width) or Boolean. putDefault can
     * write only these three types.
     */
    private val defaults = HashMap<String, Any>()

    init {
        val res = context.resources

        // Medium width expressed as progress between the narrow and wide widths, so a seek bar
        // opens at the medium position.
        defaults["pref_loc_overlay_style_line_width_int"] =
            FloatSeekBarBinder.valueToProgress(
                res.getDimension(R.dimen.loc_overlay_line_width_medium),
                res.getDimension(R.dimen.loc_overlay_line_width_narrow),
                res.getDimension(R.dimen.loc_overlay_line_width_wide))

        defaults["pref_loc_overlay_style_color"] =
            ContextCompat.getColor(context, R.color.mm_loc_overlay_line)

        defaults["pref_live_track_style_line_width_int"] =
            FloatSeekBarBinder.valueToProgress(
                res.getDimension(R.dimen.mm_live_track_line_width_medium),
                res.getDimension(R.dimen.mm_live_track_line_width_narrow),
                res.getDimension(R.dimen.mm_live_track_line_width_wide))

        defaults["pref_live_track_style_color"] =
            ContextCompat.getColor(context, R.color.live_track_line)

        // Boolean default; only putDefault's Boolean branch can write it.
        defaults["pref_live_track_style_type_bc"] =
            false

        defaults["pref_track_style_line_width_int"] =
            FloatSeekBarBinder.valueToProgress(
                res.getDimension(R.dimen.track_line_width_medium),
                res.getDimension(R.dimen.track_line_width_narrow),
                res.getDimension(R.dimen.track_line_width_wide))

        defaults["pref_track_style_color"] =
            ContextCompat.getColor(context, R.color.track_line)

        defaults["pref_route_style_line_width_int"] =
            FloatSeekBarBinder.valueToProgress(
                res.getDimension(R.dimen.route_line_width_medium),
                res.getDimension(R.dimen.route_line_width_narrow),
                res.getDimension(R.dimen.route_line_width_wide))

        defaults["pref_route_style_color"] =
            ContextCompat.getColor(context, R.color.route_line)

        // Stored as a raw Float dimension rather than progress, so getIntPref on this key throws
        // IllegalStateException.
        defaults["pref_route_edit_style_width"] =
            res.getDimension(R.dimen.route_edit_line_width)

        defaults["pref_route_edit_style_color"] =
            ContextCompat.getColor(context, R.color.route_edit_line_color)

        defaults["pref_route_nav_style_line_width_int"] =
            FloatSeekBarBinder.valueToProgress(
                res.getDimension(R.dimen.route_nav_line_width_medium),
                res.getDimension(R.dimen.route_nav_line_width_narrow),
                res.getDimension(R.dimen.route_nav_line_width_wide))
        // Color taken from NavigationStyle at construction time. It does not follow later changes
        // for the life of this instance.
        defaults["pref_route_nav_style_color"] =
            NavigationStyle.getLineColor(context)
    }

    /**
     * Retrieve the default value for a requested preference type.
     * @param pKey the preference key.
     * @return `null` if no default value was set.
     */
    fun getDefault(pKey: String): Any? = defaults[pKey]

    /**
     * Requires a registered default. A ClassCastException, whether from a non-Int default or from
     * a stored value of another type, is reported as IllegalStateException.
     */
    fun getIntPref(prefs: SharedPreferences, pkey: String): Int {
        val defVal = getDefault(pkey) ?: throw IllegalStateException("No default value for $pkey")

        return try {
            prefs.getInt(pkey, defVal as Int)
        } catch (iae: ClassCastException) {
            throw IllegalStateException("Default value type not fitting for key $pkey")
        }
    }

    /**
     * A missing key is logged and skipped without writing. A value that is not Float, Int or
     * Boolean is logged and not written.
     */
    private fun putDefault(editor: SharedPreferences.Editor, key: String) {
        when (val obj: Any = defaults[key] ?: run {
            AppLog.logErrorTagged(IllegalArgumentException("val($key) must not be null!"))
            return
        }) {
            is Float -> editor.putFloat(key, obj)
            is Int -> editor.putInt(key, obj)
            is Boolean -> editor.putBoolean(key, obj)
            else -> AppLog.logErrorTagged(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    /**
     * The "done" flag lives in its own preferences file, so it stays separate from the style
     * values in prefs.
     */
    fun initDefaults(ctx: Context, prefs: SharedPreferences, forceDefaultsForImport: Boolean) {
        val info = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)

        // Forcing skips the once-only check, so existing values in prefs are overwritten with
        // defaults.
        if (!forceDefaultsForImport && info.getBoolean("_has_set_default_values", false)) {
            return
        }

        // The two route-edit keys are not written here; they are only available through
        // getDefault.
        var editor: SharedPreferences.Editor = prefs.edit()
        putDefault(editor, "pref_loc_overlay_style_line_width_int")
        putDefault(editor, "pref_loc_overlay_style_color")

        putDefault(editor, "pref_live_track_style_line_width_int")
        putDefault(editor, "pref_live_track_style_color")
        putDefault(editor, "pref_live_track_style_type_bc")

        putDefault(editor, "pref_track_style_line_width_int")
        putDefault(editor, "pref_track_style_color")

        putDefault(editor, "pref_route_style_line_width_int")
        putDefault(editor, "pref_route_style_color")

        putDefault(editor, "pref_route_nav_style_line_width_int")
        putDefault(editor, "pref_route_nav_style_color")

        // Style values are applied before the done flag is set. Both writes use apply, so they are
        // committed asynchronously.
        editor.apply()

        editor = info.edit()
        editor.putBoolean("_has_set_default_values", true)
        editor.apply()
    }

    /**
     * getInstance delegates to LazyHolder.getOrCreate with the private constructor as factory.
     */
    companion object : LazyHolder<Context, RouteStylePrefs>(::RouteStylePrefs) {

        fun getInstance(ctx: Context) = getOrCreate(ctx)

        /**
         * Any value other than the three names falls back to the medium size, for example "huge"
         * gives labelsize_medium.
         */
        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            val key = prefs.getString("list_gridoverlay_labelsize", "medium")
            val res = ctx.resources
            return when (key) {
                "small" -> res.getDimension(R.dimen.labelsize_small)
                "medium" -> res.getDimension(R.dimen.labelsize_medium)
                "large" -> res.getDimension(R.dimen.labelsize_large)
                else -> res.getDimension(R.dimen.labelsize_medium)
            }
        }

        fun getGridLineColor(ctx: Context, prefs: SharedPreferences) =
            prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, R.color.gridoverlay_line))

        /**
         * "thin" scales grid_line_width, not gridoverlay_line_width. For example, a 3 px dimension
         * gives 1.98 px. Unknown values fall back to the "normal" width.
         */
        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val width = prefs.getString("pref_gridoverlay_line_width", "normal")
            val res = ctx.resources
            return when (width) {
                "thin" -> res.getDimension(R.dimen.grid_line_width) * 0.66f
                "normal" -> res.getDimension(R.dimen.gridoverlay_line_width)
                "wide" -> res.getDimension(R.dimen.gridcell_line_width_wide)
                else -> {
                    res.getDimension(R.dimen.gridoverlay_line_width)
                }
            }
        }

        /**
         * Null and any value other than "utm" give LATLON.
         */
        fun getCoordinateFormat(coordinateTypePref: String?) =
            when (coordinateTypePref) {
                "latlon" -> GridOverlay.CoordinateType.LATLON
                "utm" -> GridOverlay.CoordinateType.UTM
                else -> GridOverlay.CoordinateType.LATLON
            }

        /**
         * -1 marks "never stored" and gives the medium width. Any other value is progress, mapped
         * back between the narrow and wide widths.
         */
        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_live_track_style_line_width_int", -1)
            val res = ctx.resources
            return if (value == -1) {
                res.getDimension(R.dimen.mm_live_track_line_width_medium)
            } else {
                FloatSeekBarBinder.progressToValue(
                    value,
                    res.getDimension(R.dimen.mm_live_track_line_width_narrow),
                    res.getDimension(R.dimen.mm_live_track_line_width_wide))
            }
        }

        /**
         * When unset, the fallback is grid_line_width rounded to 4 decimals, not the medium
         * location-overlay width used for the stored default.
         */
        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_loc_overlay_style_line_width_int", -1)
            val res = ctx.resources
            return if (value == -1) {
                MathUtils.roundToDecimals(res.getDimension(R.dimen.grid_line_width).toDouble(), 4).toFloat()
            } else {
                FloatSeekBarBinder.progressToValue(
                    value,
                    res.getDimension(R.dimen.loc_overlay_line_width_narrow),
                    res.getDimension(R.dimen.loc_overlay_line_width_wide))
            }
        }

        /**
         * Same pattern: unset gives the medium navigation width, otherwise progress is mapped
         * between narrow and wide.
         */
        fun getRouteNavLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_route_nav_style_line_width_int", -1)
            val res = ctx.resources
            return if (value == -1) {
                res.getDimension(R.dimen.route_nav_line_width_medium)
            } else {
                FloatSeekBarBinder.progressToValue(
                    value,
                    res.getDimension(R.dimen.route_nav_line_width_narrow),
                    res.getDimension(R.dimen.route_nav_line_width_wide))
            }
        }

        /**
         * Unset gives the medium route width, otherwise progress is mapped between narrow and
         * wide.
         */
        fun getRouteLineWidth(context: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_route_style_line_width_int", -1)
            val res = context.resources
            return if (value == -1) {
                res.getDimension(R.dimen.route_line_width_medium)
            } else {
                FloatSeekBarBinder.progressToValue(
                    value,
                    res.getDimension(R.dimen.route_line_width_narrow),
                    res.getDimension(R.dimen.route_line_width_wide))
            }
        }

        /**
         * Unset gives the medium track width, otherwise progress is mapped between narrow and
         * wide.
         */
        fun getTrackLineWidth(context: Context, prefs: SharedPreferences): Float {
            val value = prefs.getInt("pref_track_style_line_width_int", -1)
            val res = context.resources
            return if (value == -1) {
                res.getDimension(R.dimen.track_line_width_medium)
            } else {
                FloatSeekBarBinder.progressToValue(
                    value,
                    res.getDimension(R.dimen.track_line_width_narrow),
                    res.getDimension(R.dimen.track_line_width_wide))
            }
        }

        /**
         * A percentage added to 1 using float division. For example, 50 gives 1.5, the default 0
         * gives 1.0, and -50 gives 0.5.
         */
        fun getWaypointScale(prefs: SharedPreferences): Float {
            val scalePref = prefs.getInt("wp.size_100", 0)
            return 1f + scalePref / 100f
        }
    }
}
