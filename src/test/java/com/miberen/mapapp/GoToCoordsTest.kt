/*
 * Tests the map menu's "Go to coordinates" screen and the coordinate grid overlays. openCoords
 * opens the screen from the map and picks a coordinate format in its spinner. The tests type into
 * its fields and press Go to or Save, and backToMap delivers the resulting intent to the map so
 * the map's centre and the waypoint store can be checked. The grid tests switch the grid on
 * through the default preferences and the layer picker's overlays tab. They compare map-view
 * bitmaps before and after, and save each one as a PNG under target/.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.layers.MapLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** Go to coordinates / a waypoint from coordinates, and the coordinate grids of the overlays tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoToCoordsTest {

    private val flow = StartFlow()

    @After
    fun stopServer() = flow.stop()

    /**
     * Draws the map view at its current size into an ARGB bitmap, writes it as a lossless PNG to
     * target/<name>.png, and returns it so tests can compare images with sameAs.
     */
    private fun snapshot(map: TileMapActivity, name: String): Bitmap {
        val v = map.getMapView() as android.view.View
        val bm = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bm))
        FileOutputStream(File("target/$name.png")).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bm
    }

    /** The map's options menu "Go to coordinates", with the format [format] picked. */
    private fun openCoords(format: app.util.CoordinateFormat.FormatType): Pair<TileMapActivity, AddWaypointFromCoordinatesActivity> {
        val map = flow.openMap()
        // follow moves flow.reached to the coordinates screen, so the map screen's controller is
        // kept here and put back after the call. backToMap needs it to deliver the intent.
        val mapScreen = flow.reached!!
        shadowOf(map).clickMenuItem(R.string.wp_from_coordinates)
        val coords = flow.follow(map, AddWaypointFromCoordinatesActivity::class.java)
        flow.reached = mapScreen
        val spinner = coords.findViewById<Spinner>(R.id.sp_coord_format)
        // Picks the first spinner position whose CoordinateFormat has the requested type; first
        // throws if no entry matches.
        spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as app.util.CoordinateFormat).getType() == format })
        flow.idle()
        return map to coords
    }

    private fun type(a: AddWaypointFromCoordinatesActivity, id: Int, text: String) =
        a.findViewById<EditText>(id).setText(text)

    /** Hands the intent the coordinates screen started back to the map screen (it is on top, single top). */
    private fun backToMap(coords: AddWaypointFromCoordinatesActivity): android.content.Intent {
        // The intent the coordinates screen started as it finished.
        val intent = shadowOf(coords).nextStartedActivity
        assertTrue(coords.isFinishing)
        flow.reached!!.newIntent(intent)
        // The condition never holds, so this only lets the wait run its whole span of 5 while the
        // map handles the new intent.
        flow.waitFor(5) { false }
        return intent
    }

    @Test
    fun goToCoordinatesCentresTheMapOnThem() {
        val (map, coords) = openCoords(app.util.CoordinateFormat.FormatType.LatLon)
        type(coords, R.id.et_lat, "19.4326")
        type(coords, R.id.et_lon, "-99.1332")
        coords.findViewById<Button>(R.id.bt_goto).performClick()
        // Go to first draws a preview image; the test only checks that it is 64 px wide.
        assertEquals(64, coords.previewImage!!.width)
        backToMap(coords)
        val c = map.getMapView().getMapCenter()
        assertEquals(19.4326, c.latitude, 1e-4)
        assertEquals(-99.1332, c.longitude, 1e-4)
        // Besides centring, the map zooms in to at least level 12.
        assertTrue(map.getMapView().getZoomLevel() >= 12)
    }

    @Test
    fun aWaypointFromUtmCoordinatesIsStoredAndShown() {
        val (map, coords) = openCoords(app.util.CoordinateFormat.FormatType.UTM)
        type(coords, R.id.et_utm_zone, "14Q")
        type(coords, R.id.et_easting, "486000")
        type(coords, R.id.et_northing, "2148900")
        type(coords, R.id.et_altitude, "2240")
        coords.findViewById<Button>(R.id.bt_save_wp).performClick()
        // The first Save has no name, so the screen stays open and the name field shows the
        // name_empty error.
        assertFalse("no name: not saved", coords.isFinishing)
        assertEquals(coords.getString(R.string.name_empty), coords.findViewById<EditText>(R.id.et_wp_name).error)
        type(coords, R.id.et_wp_name, "Zocalo")
        coords.findViewById<Button>(R.id.bt_save_wp).performClick()
        // The map intent carries exactly one new waypoint id; single throws if there are none or
        // several.
        val id = backToMap(coords).getLongArrayExtra("wps_ids")!!.single()
        val wp = app.db.WayPointRepository.getOrCreate(map).getWayPoint(id)!!
        assertEquals("Zocalo", wp.getName())
        // 14Q 486000 E 2148900 N converts to about 19.4344, −99.1333, checked to 1e-3.
        assertEquals(19.4344, wp.getLatitude(), 1e-3)
        assertEquals(-99.1333, wp.getLongitude(), 1e-3)
        assertEquals(2240f, wp.getAltitude(), 0.1f)
        val c = map.getMapView().getMapCenter()
        assertEquals(wp.getLatitude(), c.latitude, 1e-3)
    }

    @Test
    fun coordinatesThatCantBeParsedShowAnErrorAndStoreNothing() {
        val (_, coords) = openCoords(app.util.CoordinateFormat.FormatType.MGRS)
        // This MGRS text does not parse, so Save shows the error line and leaves the screen open.
        type(coords, R.id.et_mgrs, "14QXX 12")
        type(coords, R.id.et_wp_name, "Nowhere")
        coords.findViewById<Button>(R.id.bt_save_wp).performClick()
        assertTrue(coords.findViewById<TextView>(R.id.tv_coord_error).isShown)
        assertFalse(coords.isFinishing)
        // minutes out of range in degrees/minutes/seconds
        val spinner = coords.findViewById<Spinner>(R.id.sp_coord_format)
        spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as app.util.CoordinateFormat).getType() == app.util.CoordinateFormat.FormatType.LatLonDegMinSec })
        flow.idle()
        // 75 minutes is past the 0–59 range, so Go to must also show the error and start nothing.
        listOf(R.id.et_lat_deg to "19", R.id.et_lat_min to "75", R.id.et_lon_deg to "-99", R.id.et_lon_min to "7").forEach { type(coords, it.first, it.second) }
        coords.findViewById<Button>(R.id.bt_goto).performClick()
        assertTrue(coords.findViewById<TextView>(R.id.tv_coord_error).isShown)
        assertFalse(coords.isFinishing)
        assertEquals(null, shadowOf(coords).nextStartedActivity)
    }

    /** Switches the grid on in the overlays tab of the layer picker; [type] is "latlon" or "utm". */
    private fun gridOn(type: String): Pair<Bitmap, Bitmap> {
        // showTiles makes the map draw its tiles before the first snapshot, so the before image is
        // the plain map.
        val map = flow.openMap().also { flow.showTiles(it) }
        val before = snapshot(map, "grid-none")
        // the settings' grid switch and type (prefs_resource_m)
        PreferenceManager.getDefaultSharedPreferences(map).edit()
            .putString("list_gridoverlay_type", type).putBoolean("cb_gridoverlay_enabled", true).commit()
        flow.idle()
        map.findViewById<android.view.View>(R.id.layersButton).performClick()
        flow.idle()
        // The picker is open now, so gridRow can find the grid in the overlays tab.
        val grid = gridRow(map)
        val title = map.getOverlayManager().getOverlayTitle(map, grid)
        assertEquals(if (type == "utm") "UTM grid" else "Lat/Lon grid", title)
        // If the grid already shows, it is tapped off first, so the next tap is known to switch it
        // on.
        if (grid.visible) gridRow(map, tap = true)
        assertFalse(grid.visible)
        gridRow(map, tap = true)
        assertTrue(grid.visible)
        return before to snapshot(map, "grid-$type")
    }

    /** The grid's row in the open layer picker's overlays tab, tapped (shown or hidden) if asked. */
    private fun gridRow(map: TileMapActivity, tap: Boolean = false): MapLayer {
        val picker = map.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        val tab = picker.childFragmentManager.fragments.first { it is MapOverlaysListTabFragment } as MapOverlaysListTabFragment
        val list = tab.requireView().findViewById<ListView>(android.R.id.list)
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it) is CoordinateLayer }
        if (tap) list.performItemClick(list.adapter.getView(pos, null, list), pos, 0).also { flow.idle() }
        return list.adapter.getItem(pos) as MapLayer
    }

    @Test
    fun theLatLonGridIsDrawnWhenSwitchedOn() {
        val (before, after) = gridOn("latlon")
        // Switching the grid on must change the rendered map.
        assertFalse(before.sameAs(after))
    }

    @Test
    fun theUtmGridIsDrawnWhenSwitchedOn() {
        val (before, after) = gridOn("utm")
        assertFalse(before.sameAs(after))
    }

    @Test
    fun aGridTypePickedWhileTheGridIsHiddenIsTheOneShownNext() {
        val latLon = gridOn("latlon").second
        // The map screen from gridOn, still showing the lat/lon grid and its open picker.
        val map = flow.reached!!.get() as TileMapActivity
        val grid = gridRow(map, tap = true)
        assertFalse(grid.visible)
        // the settings' grid type, then the grid shown again
        PreferenceManager.getDefaultSharedPreferences(map).edit().putString("list_gridoverlay_type", "utm").commit()
        gridRow(map, tap = true)
        assertEquals("UTM grid", map.getOverlayManager().getOverlayTitle(map, grid))
        assertFalse(latLon.sameAs(snapshot(map, "grid-utm-after-latlon")))
    }
}
