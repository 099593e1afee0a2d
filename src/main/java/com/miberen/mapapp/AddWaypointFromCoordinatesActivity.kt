/*
 * Lets the user type a coordinate in the format picked in the spinner. The coordinate can then be
 * opened on the map or saved as a waypoint. onCreate binds the edit fields and builds the format
 * list. It also reads the optional reference datum from preferences and, when the extra "wp.id"
 * names a stored waypoint, fills in its name and position. Both buttons go through readCoord,
 * which rejects unreadable or out-of-range input by showing the error view. saveWayPoint then
 * updates or creates the waypoint, and showOnMap hands the result to the map screen and closes
 * this one. The per-format parse helpers turn field strings into a Coord. projectToCoordStatic
 * depends on projReg from onCreate and reuses the shared projResult buffer.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.db.WayPointRepository
import app.route.DoublePoint
import app.util.Coordinate
import app.util.CoordinateFormat
import app.util.CoordinateFormatManager
import app.util.MgrsConverter
import app.util.UtmConverter

/**
 * Go to a coordinate typed in one of the coordinate formats, or store it as a waypoint (the waypoint list's "from
 * coordinates"; with the extra `wp.id` it moves that waypoint). The input is read by [parseCoordinates], the waypoint
 * written by [createWaypointFromCoord], the preview drawn by [renderMinimap].
 */
class AddWaypointFromCoordinatesActivity : AppCompatActivity() {

    /** A parsed coordinate (WGS84) and the label of the format it was typed in. */
    class Coord(val lat: Double, val lon: Double) {
        /**
         * Set only by projectToCoordStatic, to the label of the projected format; the other parse
         * helpers leave it null.
         */
        var name: String? = null
    }

    /** The datum the lat/lon fields are typed in when it is not WGS84 (the setting "pref_def_coord_ref"). */
    class RefSystem(val label: String, val priorityEPSG: Int)

    /**
     * All input fields are null until onCreate binds them; the top-level altitude helpers read
     * altitudeET, which is why that one is internal rather than private.
     */
    var lonET: EditText? = null
    var latET: EditText? = null
    var lonDegET: EditText? = null
    var lonMinET: EditText? = null
    var lonSecET: EditText? = null
    var latDegET: EditText? = null
    var latMinET: EditText? = null
    var latSecET: EditText? = null
    var mgrsET: EditText? = null
    var eastingET: EditText? = null
    var northingET: EditText? = null
    var utmZoneET: EditText? = null
    internal var altitudeET: EditText? = null

    /**
     * Stays null unless the preference names an EPSG code other than -1 and 4326 that
     * projections.isLatLon accepts; isNoRefSystems just reports that null.
     */
    var refSystem: RefSystem? = null
    val isNoRefSystems: Boolean
        get() = refSystem == null
    var projReg: EpsgProjections? = null
    /**
     * Shared two-slot output of projections.transform: index 0 becomes the longitude and index 1
     * the latitude, and each call overwrites both.
     */
    val projResult = DoubleArray(2)

    var minimapRenderer: MarkerBitmapRenderer? = null
    var previewImage: Bitmap? = null

    private lateinit var formats: List<CoordinateFormat>
    private lateinit var formatSpinner: Spinner
    private lateinit var errorView: TextView
    /**
     * -1 means a new waypoint; otherwise saveWayPoint tries to update the waypoint with this id.
     */
    private var editedWayPointId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_waypoint_from_coordinates)
        setTitle(R.string.wp_from_coordinates)
        lonET = findViewById(R.id.et_lon)
        latET = findViewById(R.id.et_lat)
        lonDegET = findViewById(R.id.et_lon_deg)
        lonMinET = findViewById(R.id.et_lon_min)
        lonSecET = findViewById(R.id.et_lon_sec)
        latDegET = findViewById(R.id.et_lat_deg)
        latMinET = findViewById(R.id.et_lat_min)
        latSecET = findViewById(R.id.et_lat_sec)
        mgrsET = findViewById(R.id.et_mgrs)
        eastingET = findViewById(R.id.et_easting)
        northingET = findViewById(R.id.et_northing)
        utmZoneET = findViewById(R.id.et_utm_zone)
        altitudeET = findViewById(R.id.et_altitude)
        errorView = findViewById(R.id.tv_coord_error)

        val projections = MapAppSpecificsProvider.get(this).getProvider(this)
        projReg = projections
        val ref = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_def_coord_ref", "epsg:4326")
        val code = AppHelper.prefixToSrsCode(ref ?: "epsg:4326")
        if (code != -1 && code != 4326 && projections.isLatLon(code)) {
            refSystem = RefSystem(projections.getEpsgName(this, code), code)
        }
        minimapRenderer = MarkerBitmapRenderer(this)

        val manager = CoordinateFormatManager(this)
        // Spinner positions index straight into this list, so readCoord and showFields depend on
        // it keeping this order: the manager's formats first, then its proj4 formats.
        formats = manager.formats + manager.proj4Formats
        formatSpinner = findViewById(R.id.sp_coord_format)
        formatSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, formats)
        formatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                showFields(formats[position])

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val preferred = manager.getDefaultFormat(this)
        // indexOfFirst gives -1 when no format has the preferred type (also when there is no
        // preferred format), and coerceAtLeast turns that into the first entry.
        formatSpinner.setSelection(formats.indexOfFirst { it.getType() == preferred?.getType() }.coerceAtLeast(0))
        // Called directly so the visible fields match the selection without waiting for the
        // selection listener.
        showFields(formats[formatSpinner.selectedItemPosition])

        editedWayPointId = intent.getLongExtra("wp.id", -1L)
        if (editedWayPointId != -1L) {
            WayPointRepository.getOrCreate(this).getWayPoint(editedWayPointId)?.let {
                findViewById<EditText>(R.id.et_wp_name).setText(it.getName())
                // The stored position is written into the decimal lat/lon fields, so the first
                // format is selected and its fields shown before the text is set.
                formatSpinner.setSelection(0)
                showFields(formats[0])
                latET?.setText(it.getLatitude().toString())
                lonET?.setText(it.getLongitude().toString())
            }
        }

        // readCoord returns null after showing the error, so an invalid entry leaves the screen
        // open.
        findViewById<Button>(R.id.bt_goto).setOnClickListener { readCoord()?.let { showOnMap(it, null) } }
        findViewById<Button>(R.id.bt_save_wp).setOnClickListener { saveWayPoint() }
    }

    /** Shows the input fields of the format [cf]. */
    private fun showFields(cf: CoordinateFormat) {
        val type = cf.getType()
        // Both degree-minute formats share one field group; the seconds fields are then switched
        // on only for the degree-minute-second type.
        val dms = type == CoordinateFormat.FormatType.LatLonDegMin || type == CoordinateFormat.FormatType.LatLonDegMinSec
        fun show(id: Int, on: Boolean) {
            findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE
        }
        show(R.id.group_latlon, type == CoordinateFormat.FormatType.LatLon)
        show(R.id.group_dms, dms)
        lonSecET?.visibility = if (type == CoordinateFormat.FormatType.LatLonDegMinSec) View.VISIBLE else View.GONE
        // The latitude seconds field copies the longitude one, so the two always show or hide
        // together.
        latSecET?.visibility = lonSecET!!.visibility
        show(R.id.et_mgrs, type == CoordinateFormat.FormatType.MGRS)
        show(R.id.et_utm_zone, type == CoordinateFormat.FormatType.UTM)
        // UTM and Proj4 both use the easting/northing group; only UTM also shows the zone field.
        show(R.id.group_projected, type == CoordinateFormat.FormatType.UTM || type == CoordinateFormat.FormatType.Proj4)
        errorView.visibility = View.GONE
    }

    /** The typed coordinate, or null after showing why it can't be read. */
    private fun readCoord(): Coord? {
        val cf = formats[formatSpinner.selectedItemPosition]
        // A RuntimeException from the parsers is treated like an unreadable entry rather than
        // ending the activity.
        val c = try {
            parseCoordinates(this, cf, null)
        } catch (e: RuntimeException) {
            // a malformed number, an MGRS/UTM string the converters reject
            null
        }
        // Both ranges include their ends: a latitude of 90.0 passes while 90.5 is rejected, and
        // NaN from any parser is rejected too.
        if (c == null || c.lat.isNaN() || c.lon.isNaN() || c.lat !in -90.0..90.0 || c.lon !in -180.0..180.0) {
            errorView.setText(R.string.coordinates_invalid)
            errorView.visibility = View.VISIBLE
            return null
        }
        errorView.visibility = View.GONE
        (renderMinimap(this, c) as? Bitmap)?.let {
            previewImage = it
            findViewById<ImageView>(R.id.iv_minimap).setImageBitmap(it)
        }
        return c
    }

    private fun saveWayPoint() {
        val c = readCoord() ?: return
        val nameET = findViewById<EditText>(R.id.et_wp_name)
        // The name is trimmed, so a name of only spaces is rejected with an error on the field.
        val name = nameET.text.toString().trim()
        if (name.isEmpty()) {
            nameET.error = getString(R.string.name_empty)
            return
        }
        // The description is passed only when a new waypoint is created; the update path leaves
        // the stored description unchanged.
        val descr = findViewById<EditText>(R.id.et_wp_descr).text.toString()
        val repo = WayPointRepository.getOrCreate(this)
        // When the repository finds no waypoint for editedWayPointId, the elvis branch creates a
        // new one, so a stale id still ends in a saved waypoint.
        val wp = repo.getWayPoint(editedWayPointId)?.also {
            it.setName(name)
            it.setPosition(c.lat, c.lon)
            repo.updateWayPoint(it)
        } ?: createWaypointFromCoord(name, c, this, descr)
        showOnMap(c, wp.getId())
    }

    /** The map centred on [c]; with a waypoint id the waypoint is drawn there. */
    private fun showOnMap(c: Coord, wpId: Long?) {
        val intent = Intent(this, MapAppSpecificsProvider.get(this).getMapActivityClass())
        // CLEAR_TOP with SINGLE_TOP brings back a running map activity and drops the screens above
        // it, instead of stacking a second map.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (wpId != null) {
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", longArrayOf(wpId))
        } else {
            intent.putExtra("com.miberen.view.what", "com.miberen.view.point")
            intent.putExtra("lat", c.lat).putExtra("lon", c.lon)
        }
        startActivity(intent)
        // Finishing here keeps Back from returning to the input form after the map is shown.
        finish()
    }

    /**
     * The longitude string comes first in the parameters, but Coord takes the latitude first.
     */
    fun parseLatLonStatic(lonStr: String, latStr: String): Coord? = Coord(angle(latStr), angle(lonStr))

    /** A decimal angle ("-99.13"), or degrees, minutes and seconds with a hemisphere ("W 99 7 48"). */
    private fun angle(s: String): Double {
        // The choice is decimal when the text reads as a number after commas become dots, e.g.
        // "-99,13"; "W 99 7 48" does not, so it goes to parseDms.
        val c = if (s.replace(',', '.').toDoubleOrNull() != null) Coordinate.parseDecimal(s) else Coordinate.parseDms(s)
        return c.getDecimalValue()
    }

    fun parseDegMinSecStatic(
        lonDeg: String, lonMin: String, lonSec: String, latDeg: String, latMin: String, latSec: String
    ): Coord? = Coord(dms(latDeg, latMin, latSec), dms(lonDeg, lonMin, lonSec))

    private fun dms(deg: String, min: String, sec: String): Double {
        // Degrees are required, and an empty string throws here; empty minutes or seconds count as
        // 0.
        val d = deg.replace(',', '.').toDouble()
        val m = if (min.isEmpty()) 0.0 else min.replace(',', '.').toDouble()
        val s = if (sec.isEmpty()) 0.0 else sec.replace(',', '.').toDouble()
        // Minutes and seconds must lie in 0 up to but not including 60, so "60" minutes is
        // rejected rather than carried over.
        if (m !in 0.0..<60.0 || s !in 0.0..<60.0) throw IllegalArgumentException("minutes/seconds out of range")
        val abs = Math.abs(d) + m / 60 + s / 3600
        // The sign comes from the degree text, so "-0" with 30 minutes keeps its sign. Example:
        // "-12", "30", "0" gives 12 + 0.5 = 12.5, returned as -12.5.
        return if (deg.trim().startsWith("-")) -abs else abs
    }

    fun parseMgrsStatic(mgrs: String): Coord? {
        val p = DoublePoint()
        // Spaces are stripped before parsing; the converter writes the longitude to x and the
        // latitude to y.
        MgrsConverter().parseCoordinate(mgrs.replace(" ", ""), p)
        return Coord(p.y, p.x)
    }

    fun parseUtmStatic(zone: String, easting: String, northing: String): Coord? {
        val p = DoublePoint()
        // The zone is trimmed and upper-cased, and joined with the easting and northing into one
        // space-separated string for the converter.
        UtmConverter().parseUtmString("${zone.trim().uppercase()} $easting $northing", p)
        return Coord(p.y, p.x)
    }

    fun projectToCoordStatic(cf: CoordinateFormat, easting: Double, northing: Double): Coord? {
        // Without a projection registry the result is null, which readCoord reports as invalid
        // input.
        val projections = projReg ?: return null
        projections.transform(cf.getPriority(), easting, northing, projResult, true, false)
        // The label of the format the values were typed in becomes the Coord's name.
        return Coord(projResult[1], projResult[0]).apply { name = cf.getLabel() }
    }
}

/** Whether an altitude was typed for the new waypoint. */
fun isAltitudeLoaded(ctx: AddWaypointFromCoordinatesActivity): Boolean =
    ctx.altitudeET?.text?.toString()?.trim()?.toFloatOrNull() != null

/** The typed altitude in metres. */
fun getAltitude(ctx: AddWaypointFromCoordinatesActivity): Float =
    ctx.altitudeET!!.text.toString().trim().toFloat()

/** The folder the waypoint list opened the screen for (`folderId`), -1 for none. */
fun getFolderId(ctx: Context): Long =
    (ctx as? AddWaypointFromCoordinatesActivity)?.intent?.getLongExtra("folderId", -1L) ?: -1L
