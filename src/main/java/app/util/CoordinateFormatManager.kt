/*
 * Builds the list of coordinate display formats and turns a chosen format into a LocationFormatter
 * that renders a latitude/longitude pair as text. Construction first resolves the EpsgProjections
 * provider. It then uses that provider to label one Proj4 entry per EPSG code from the specifics
 * provider, and finally applies a MUST-requirement query option with the premium flag to the
 * cached source. The user's default format is read from shared preferences as a format key plus a
 * CRS key. That pair maps either to an entry of formats or to a newly built Proj4 format.
 * formatCoordinate creates a new converter on every call and joins the two values with a space.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.EpsgProjections
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.CoordinateFormatFactory.DecimalDegreesFormatter
import com.miberen.mapapp.CoordinateFormatFactory.DegMinFormatter
import com.miberen.mapapp.CoordinateFormatFactory.DegMinSecFormatter
import com.miberen.mapapp.CoordinateFormatFactory.MgrsFormatter
import com.miberen.mapapp.CoordinateFormatFactory.PlainDecimalFormatter
import com.miberen.mapapp.CoordinateFormatFactory.UtmFormatter
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.R
import app.prefs.QueryOptions

class CoordinateFormatManager(activity: Activity) {

    /**
     * Generic formats listed. Extend this if new formats are supported!
     */
    val formats = listOf(
        CoordinateFormat(
            CoordinateFormat.FormatType.LatLon,
            activity.applicationContext.getString(ResourceIds2.lon_lat),
            true
        ),
        CoordinateFormat(CoordinateFormat.FormatType.LatLonDegMin, "DDD MMM.MM", true),
        CoordinateFormat(
            CoordinateFormat.FormatType.LatLonDegMinSec,
            activity.applicationContext.getString(ResourceIds2.deg_min_sec),
            true
        ),
        CoordinateFormat(CoordinateFormat.FormatType.UTM, "UTM (WGS84)", false),
        CoordinateFormat(CoordinateFormat.FormatType.MGRS, "MGRS/USNG (WGS84)", false)
    )

    /**
     * Contains the available proj4 conversions
     */
    val proj4Formats = ArrayList<CoordinateFormat>()

    private val projections: EpsgProjections

    private val converters = HashMap<CoordinateFormat, Any>()

    init {
        val appCtx = activity.applicationContext
        val msProv = MapAppSpecificsProvider.get(appCtx)
        // This must run before the loop below, because formatProjLabel reads projections, which
        // would not be assigned yet otherwise.
        this.projections = msProv.getProvider(appCtx)

        // A null resolutions list leaves proj4Formats empty; each code adds one entry, labelled by
        // formatProjLabel, with the lat/lon flag false.
        msProv.resolutions?.forEach { epsgCode ->
            val label = formatProjLabel(appCtx, epsgCode)
            proj4Formats.add(CoordinateFormat(CoordinateFormat.FormatType.Proj4, label, false, epsgCode))
        }

        val cachedSource = msProv.getCachedSource(appCtx)
        val request = RequestOptions.QueryOptionsBuilder()
            .withRequirement(QueryOptions.Requirement.MUST)
            .buildWithRequirement(QueryOptions.Requirement.MUST)
        // The premium flag comes from the application object and is set before the request is
        // handed to the cached source.
        request.setPremium(AppHelper.isPremium(activity.application))
        cachedSource.applyQueryOptions(request)
    }

    /**
     * Creates a [LocationFormatter] based on the given parameters.
     */
    private fun createConverter(
        context: Context,
        coordType: CoordinateFormat,
        proj: CoordinateFormat?
    ): LocationFormatter? {
        // The CRS is crsPrefix of proj's priority when proj is given and crsPrefix yields
        // non-null; otherwise it falls back to "epsg:4326".
        val crs = (if (proj != null) AppHelper.crsPrefix(proj.getPriority()) else null) ?: "epsg:4326"
        // Each call builds a new formatter. The three lat/lon types get the context and CRS, MGRS
        // and UTM take no arguments, and Proj4 gets coordType's priority instead of the CRS. Any
        // other type yields null.
        return when (coordType.getType()) {
            CoordinateFormat.FormatType.LatLon -> DecimalDegreesFormatter(
                context,
                crs
            )
            CoordinateFormat.FormatType.LatLonDegMin -> DegMinFormatter(
                context,
                crs
            )
            CoordinateFormat.FormatType.LatLonDegMinSec -> DegMinSecFormatter(
                context,
                crs
            )
            CoordinateFormat.FormatType.MGRS -> MgrsFormatter()
            CoordinateFormat.FormatType.UTM -> UtmFormatter()
            CoordinateFormat.FormatType.Proj4 -> PlainDecimalFormatter(
                context,
                coordType.getPriority()
            )
            else -> null
        }
    }

    /**
     * Returns the default coordinate format based on the applications settings.
     */
    fun getDefaultFormat(ctx: Context): CoordinateFormat? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return readPreferredFormat(ctx, prefs)
    }

    /**
     * Read the preferred format from the preferences.
     */
    private fun readPreferredFormat(
        ctx: Context,
        prefs: SharedPreferences
    ): CoordinateFormat? {
        // The ?: guards against a stored null. With nothing stored, the pair is the latlon key and
        // "epsg:4326", which resolves to the LatLon entry of formats.
        val formatKey = prefs.getString(
            "pref_def_coord_format",
            "pref_def_coords_latlon"
        ) ?: "pref_def_coords_latlon"
        val projKey = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"

        return parseFormat(ctx, formatKey, projKey)
    }

    private fun parseFormat(
        ctx: Context,
        coordFormat: String,
        proj: String
    ): CoordinateFormat? {
        // The UTM, NZTM and MGRS keys are resolved before the CRS is looked at, so the stored CRS
        // has no effect on them.
        when (coordFormat) {
            "pref_def_coords_utm" -> return findFormat(CoordinateFormat.FormatType.UTM)
            "pref_def_coords_nztm" -> {
                // This format is built new rather than taken from formats, with an empty label,
                // the lat/lon flag false and the fixed code 2193.
                val formatter = CoordinateFormat(
                    CoordinateFormat.FormatType.Proj4,
                    "",
                    false,
                    2193
                )
                return formatter
            }
            "pref_def_coords_mgrs" -> return findFormat(CoordinateFormat.FormatType.MGRS)
        }

        // lat/lon sub-formats only apply to WGS84
        if ("epsg:4326" == proj) {
            // Example: "pref_def_coords_latlon.dms" with "epsg:4326" returns the LatLonDegMinSec
            // entry; the same key with any other CRS skips this block and reaches the code lookup
            // below.
            when (coordFormat) {
                "pref_def_coords_latlon" -> return findFormat(CoordinateFormat.FormatType.LatLon)
                "pref_def_coords_latlon.dm" -> return findFormat(CoordinateFormat.FormatType.LatLonDegMin)
                "pref_def_coords_latlon.dms" -> return findFormat(CoordinateFormat.FormatType.LatLonDegMinSec)
            }
        }

        val msProv = MapAppSpecificsProvider.get(ctx)
        val epsgProjections = msProv.getProvider(ctx)

        // A -1 code makes the method return null. Otherwise the format key is ignored and a Proj4
        // format with an empty label is built for the code, flagged lat/lon when the provider says
        // so.
        val code = AppHelper.prefixToSrsCode(proj)
        if (code != -1) {
            val mapLatLon = epsgProjections.isLatLon(code)
            return CoordinateFormat(
                CoordinateFormat.FormatType.Proj4,
                "",
                mapLatLon,
                code
            )
        }
        return null
    }

    /**
     * Finds a [CoordinateFormat] in [formats] based on the given [type].
     */
    fun findFormat(type: CoordinateFormat.FormatType): CoordinateFormat? {
        // Returns the first match in list order, the same instance held in formats. Proj4 is not
        // in the list, so a search for that type always yields null.
        for (f in formats) {
            if (f.getType() == type) return f
        }
        return null
    }

    /**
     * Formats the given coordinates based on the given [coordType].
     */
    fun formatCoordinate(
        ctx: Context,
        coordType: CoordinateFormat,
        lat: Double,
        lon: Double
    ): String {
        // proj is passed as null, so the lat/lon formatters here always get "epsg:4326" as their
        // CRS.
        val converter = createConverter(ctx, coordType, null)
        if (converter != null) {
            return converter.formatCoordinates(lat, lon, " ")
        }
        return if (converters.containsKey(coordType)) {
            ctx.getString(R.string.invalid_format)
        } else ctx.getString(R.string.invalid_format)
    }

    fun formatProjLabel(ctx: Context, epsgCode: Int): String {
        // Example: a code whose datum lookup returns 0 keeps the bare EPSG name; any other datum
        // appends its name in parentheses, as "name (datum name)".
        return projections.getEpsgName(ctx, epsgCode).let { label ->
            val datum = projections.getDatumForEpsg(epsgCode)
            if (datum != 0) {
                "$label (${projections.getDatumNameForEpsg(datum)})"
            } else {
                label
            }
        }
    }
}
