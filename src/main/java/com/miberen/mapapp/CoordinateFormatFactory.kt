/*
 * Builds LocationFormatter instances that turn latitude/longitude into display strings, chosen by
 * a format key and a reference-system string from shared preferences. getFormatter reads both
 * preferences with defaults, and createFormatter maps the format key to a UTM, MGRS or NZTM
 * formatter or to a ProjectedCoordFormatter subclass. Those subclasses call project first, which
 * normalizes the input and, for codes other than -1 and 4326, transforms it into the chosen EPSG
 * system. project stores the result in the lon/lat fields, and format then reads those fields, so
 * each instance holds per-call state. The UTM, MGRS and plain-decimal formatters turn failures
 * into text instead of throwing.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R.string as CommonStrings
import app.util.Coordinate
import app.util.GeoUtils
import app.util.MgrsConverter
import app.util.UtmConverter
import app.util.formatError
import com.miberen.mapapp.model.BBox84
import java.text.DecimalFormat
import kotlin.math.abs

object CoordinateFormatFactory {

    /**
     * Projection is used only when epsgCode is neither -1 nor 4326; otherwise coordinates pass
     * through normalized and the name is "WGS84".
     */
    abstract class ProjectedCoordFormatter(ctx: Context, val epsgCode: Int) : BaseCoordFormatter() {

        /**
         * Converts the preference string to an EPSG code through AppHelper.prefixToSrsCode before
         * delegating to the primary constructor.
         */
        protected constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppHelper.prefixToSrsCode(prefRefSystem))

        val appContext: Context = ctx.applicationContext
        /**
         * Assigned only when projection is needed; it stays null for -1 and 4326.
         */
        var projection: EpsgProjections? = null
            private set

        /** True if the given coordinates need projection. */
        private val needsProjection = epsgCode != -1 && epsgCode != 4326

        /**
         * Output buffer reused by every transform call: index 0 goes to lon and index 1 to lat.
         */
        private val projectedBuffer = DoubleArray(2)

        /**
         * These hold the result of the most recent project call and are meaningful only after it
         * has run.
         */
        protected var lon = 0.0
            private set
        protected var lat = 0.0
            private set

        /**
         * Public and mutable; PlainDecimalFormatter overwrites it in its own init, which runs
         * after this one.
         */
        var name: String = ""

        init {
            if (needsProjection) {
                projection = MapAppSpecificsProvider.get(ctx).getProvider(ctx)
                // Joins the parts the projection provides: units U, datum D and code C give "U/D
                // (C)". A code alone gives "C" without brackets, and a null projection leaves the
                // name empty.
                val sbName = StringBuilder()
                projection?.also {
                    val units = it.getUnitsForEpsg(epsgCode)
                    if (units != null) {
                        sbName.append(units)
                    }
                    val datumName = it.getDatumNameForEpsg(epsgCode)
                    if (datumName != null) {
                        if (sbName.isNotEmpty()) {
                            sbName.append("/")
                        }
                        sbName.append(datumName)
                    }
                    val epsgStr = it.getEpsgCodeString(epsgCode)
                    if (epsgStr != null) {
                        var brackets = false
                        if (sbName.isNotEmpty()) {
                            brackets = true
                            sbName.append(" (")
                        }
                        sbName.append(epsgStr)
                        if (brackets) {
                            sbName.append(")")
                        }
                    }
                }

                name = sbName.toString()
            } else {
                name = "WGS84"
            }
        }

        override fun getName(ctx: Context) = name

        protected fun project(lat: Double, lon: Double) {
            // Normalization happens before the branch, so unprojected output is normalized too.
            val latN = GeoUtils.normalizeLatitude(lat)
            val lonN = GeoUtils.normalizeLongitude(lon)

            if (needsProjection) {
                // transform takes longitude before latitude, matching the x/y order written into
                // projectedBuffer.
                projection!!.transform(epsgCode, lonN, latN, projectedBuffer)
                this.lon = projectedBuffer[0]
                this.lat = projectedBuffer[1]
            } else {
                this.lon = lonN
                this.lat = latN
            }
        }
    }

    /**
     * Always projects to EPSG 2193, but only for points inside one of the two companion boxes;
     * other points produce a fixed out-of-bounds text.
     */
    private class NztmFormatter(ctx: Context) : BaseCoordFormatter() {
        private val projection = MapAppSpecificsProvider.get(ctx).getProvider(ctx)
        /**
         * At most two decimals and no grouping, e.g. 1234.567 becomes "1234.57".
         */
        private val decimalFormat = DecimalFormat("##0.##")
        private val buffer = DoubleArray(2)

        override fun getName(ctx: Context) = "NZTM2000"

        private fun isInBounds(lat: Double, lon: Double): Boolean {
            return if (nzBounds.contains(lat, lon)) {
                true
            } else chathamBounds.contains(lat, lon)
        }

        override fun format(lat: Double, lon: Double, sep: String): String {
            return if (isInBounds(lat, lon)) {
                // The buffer is reversed after the transform, so a result (a, b) is printed as
                // "b<sep>a".
                projection.transform(2193, lon, lat, buffer).also { buffer.reverse() }
                StringBuilder(decimalFormat.format(buffer[0]))
                        .append(sep)
                        .append(decimalFormat.format(buffer[1]))
                        .toString()
            } else
                "NZTM: Out of bounds"
        }

        /**
         * The bounding boxes are shared by all instances.
         */
        companion object {
            private val nzBounds = BBox84(-8.0, 180.0, -53.0, 165.0)
            private val chathamBounds = BBox84(-8.0, -156.0, -53.0, -180.0)
        }
    }

    /**
     * Format the coordinates to UTM.
     */
    class UtmFormatter : BaseCoordFormatter() {
        /**
         * The separator argument is ignored; the converter produces the whole string.
         */
        private val converter = UtmConverter()

        override fun getName(ctx: Context) = "UTM"

        override fun format(lat: Double, lon: Double, sep: String): String {
            // IllegalArgumentException is reported as out of bounds, and any other exception is
            // turned into text by formatError.
            return try {
                converter.format(lat, lon)
            } catch (e: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (e: Exception) {
                formatError(e)
            }
        }
    }

    /**
     * Format the coordinates to MGRS.
     */
    class MgrsFormatter : BaseCoordFormatter() {

        /**
         * Same error handling as the UTM formatter, with its own out-of-range text.
         */
        private val converter = MgrsConverter()

        override fun getName(ctx: Context) = "MGRS"

        override fun format(lat: Double, lon: Double, sep: String): String {
            return try {
                converter.format(lat, lon)
            } catch (e: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (e: Exception) {
                formatError(e)
            }
        }
    }

    class DecimalDegreesFormatter(ctx: Context, prefRefSystem: String) :
            ProjectedCoordFormatter(ctx, prefRefSystem) {

        /**
         * Four to six decimals: 12.5 prints "12.5000" and 12.1234567 prints "12.123457".
         */
        private val decimalFormat = DecimalFormat("##0.0000##")

        /**
         * The sign decides the hemisphere letter: -0.5 gives "0.5000° W", and exactly 0 also gives
         * "W", whereas a latitude of 0 gives "N".
         */
        private fun formatLon(value: Double): String {
            return "${decimalFormat.format(abs(value))}\u00B0 ${if (value > 0) "E" else "W"}"
        }

        private fun formatLat(value: Double): String {
            return "${decimalFormat.format(abs(value))}\u00B0 ${if (value >= 0) "N" else "S"}"
        }

        private fun formatLatLon(ctx: Context, lat: Double, lon: Double, sep: String): String {
            return StringBuilder()
                    .append(formatLat(lat)).append(sep).append(formatLon(lon))
                    .toString()
        }

        /**
         * project must run first because the formatting reads the projected this.lat/this.lon
         * rather than the arguments.
         */
        override fun format(lat: Double, lon: Double, sep: String): String {
            project(lat, lon)

            return formatLatLon(appContext, this.lat, this.lon, sep)
        }

        companion object {
            const val PRECISION = 8
        }
    }

    class DegMinFormatter(ctx: Context, prefRefSystem: String) :
            ProjectedCoordFormatter(ctx, prefRefSystem) {

        /**
         * A single Coordinate is reused, so setDecimal is called before each latitude or longitude
         * is formatted.
         */
        private val converter = Coordinate(0.0)

        private fun formatDegMin(lat: Double, lon: Double, sep: String): String {
            val format = Coordinate.DmsFormat.DEGMIN
            converter.setDecimal(lat)
            var coordStr = converter.formatLatitude(format)
            converter.setDecimal(lon)
            coordStr += sep + converter.formatLongitude(format)

            return coordStr
        }

        override fun format(lat: Double, lon: Double, sep: String): String {

            project(lat, lon)

            return formatDegMin(this.lat, this.lon, sep)
        }
    }

    class DegMinSecFormatter(ctx: Context, prefRefSystem: String) :
            ProjectedCoordFormatter(ctx, prefRefSystem) {

        private val converter = Coordinate(0.0)

        private fun formatDegMinSec(lat: Double, lon: Double, sep: String): String {
            val format = Coordinate.DmsFormat.DEGMINSEC_STEADY_LENGTH
            converter.setDecimal(lat)
            var coordStr = converter.formatLatitude(format)
            converter.setDecimal(lon)
            coordStr += sep + converter.formatLongitude(format)

            return coordStr
        }

        override fun format(lat: Double, lon: Double, sep: String): String {
            project(lat, lon)

            return formatDegMinSec(this.lat, this.lon, sep)
        }
    }

    /**
     * Prints x then y (longitude first) with at most two decimals, unlike the degree formatters,
     * which print latitude first.
     */
    class PlainDecimalFormatter(ctx: Context, epsgCode: Int) : ProjectedCoordFormatter(ctx, epsgCode) {

        private val decimalFormat = DecimalFormat("##0.##")

        constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppHelper.prefixToSrsCode(prefRefSystem))

        init {
            // Replaces the composed name with the projection's EPSG name; when projection is null
            // (codes -1 and 4326) or returns null, the fallback string resource is used.
            name = projection?.getEpsgName(ctx, epsgCode) ?: ctx.getString(CommonStrings.refSystemFallbackName)
        }

        override fun getName(ctx: Context) = name

        /** Format the given coordinates. */
        override fun format(lat: Double, lon: Double, sep: String): String {
            // project sits inside the try so transform failures become formatError text instead of
            // exceptions.
            return try {
                project(lat, lon)

                StringBuilder(decimalFormat.format(this.lon))
                        .append(sep)
                        .append(decimalFormat.format(this.lat))
                        .toString()
            } catch (e: Exception) {
                formatError(e)
            }
        }
    }

    /**
     * The elvis fallbacks also cover a stored null value, so the defaults are latitude/longitude
     * format and epsg:4326.
     */
    fun getFormatter(ctx: Context, prefs: SharedPreferences): LocationFormatter {
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
                ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326")
                ?: "epsg:4326"

        return CoordinateFormatFactory.createFormatter(ctx, prefValFormat, prefRefSystem)
    }

    /**
     * Get a formatter for the given location.
     *
     * @param ctx The context, usually the application context.
     * @return Instance of a [LocationFormatter].
     */
    fun getFormatter(ctx: Context): LocationFormatter {
        // Same lookup as the other overload, using the default shared preferences of the context.
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
                ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326")
                ?: "epsg:4326"

        return CoordinateFormatFactory.createFormatter(ctx, prefValFormat, prefRefSystem)
    }

    /**
     * Non-degree keys map directly; for the three latlon keys, a reference system that isLatLon
     * accepts gets a degree formatter, and any other system, like any unknown key, gets
     * PlainDecimalFormatter. Example: "pref_def_coords_latlon.dm" with "epsg:4326" yields
     * DegMinFormatter if isLatLon(4326) is true.
     */
    fun createFormatter(ctx: Context, prefValFormat: String, prefRefSystem: String): LocationFormatter {
        return when (prefValFormat) {
            "pref_def_coords_utm" -> UtmFormatter()
            "pref_def_coords_mgrs" -> MgrsFormatter()
            "pref_def_coords_nztm" -> NztmFormatter(ctx)
            else -> {
                when (prefValFormat) {
                    "pref_def_coords_latlon" -> {
                        // isLatLon on the converted code decides between degree notation and plain
                        // projected numbers.
                        if (EpsgProjections.getInstance().isLatLon(AppHelper.prefixToSrsCode(prefRefSystem))) {
                            DecimalDegreesFormatter(ctx, prefRefSystem)
                        } else PlainDecimalFormatter(ctx, prefRefSystem)
                    }
                    "pref_def_coords_latlon.dm" ->
                        if (EpsgProjections.getInstance().isLatLon(AppHelper.prefixToSrsCode(prefRefSystem))) {
                            DegMinFormatter(ctx, prefRefSystem)
                        } else PlainDecimalFormatter(ctx, prefRefSystem)
                    "pref_def_coords_latlon.dms" ->
                        if (EpsgProjections.getInstance().isLatLon(AppHelper.prefixToSrsCode(prefRefSystem))) {
                            DegMinSecFormatter(ctx, prefRefSystem)
                        } else PlainDecimalFormatter(ctx, prefRefSystem)
                    else ->
                        PlainDecimalFormatter(ctx, prefRefSystem)
                }
            }
        }
    }
}
