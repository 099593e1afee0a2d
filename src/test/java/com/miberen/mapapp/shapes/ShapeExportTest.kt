/*
 * Drives the item export dialog from the map screen under Robolectric, for a stored shape and for
 * a stored measurement, and checks the files written to the app's shapes and waypoints folders.
 * Each test opens the map through StartFlow, and the flow is stopped after every test. The export
 * helper shows ItemActionFragment, types a file name and presses the positive button. The file is
 * written in the background, so the tests poll with flow.waitFor before reading it back. The
 * measurement test also covers insert, lookup, listing and deletion in MeasurementDb.
 */
package com.miberen.mapapp.shapes

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.db.MeasurementDb
import app.dialogs.ItemActionFragment
import app.route.RecordedTrack
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.model.AGeoPoint
import R.GeoJsonReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The export dialog for a stored shape (mode 10, as the shape list opens it) and a stored measurement (mode 11, as
 * the stored-measurements list opens it); measurements saved, listed and deleted through MeasurementDb.
 */
@RunWith(RobolectricTestRunner::class)
class ShapeExportTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = flow.stop()

    /**
     * Every test opens the map first so that the export dialog has a FragmentActivity host.
     */
    private fun mapScreen(): TileMapActivity {
        return flow.openMap()
    }

    /** Opens the item dialog for [ids] of [type], saves on the device as [name]; returns the dialog's text. */
    private fun export(host: FragmentActivity, type: Int, ids: LongArray, name: String): String {
        // The dialog takes the item type and ids from these argument keys; the "export" tag is how
        // the lookup below finds it again.
        ItemActionFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", type)
                putLongArray("dbItemIDs", ids)
                putBoolean("export_only", true)
            }
        }.show(host.supportFragmentManager, "export")
        // Runs the pending fragment transaction; without it findFragmentByTag returns null and the
        // cast below fails.
        flow.idle()
        val dlg = (host.supportFragmentManager.findFragmentByTag("export") as DialogFragment).dialog as AlertDialog
        // The description is read before the button is pressed and returned, so callers can check
        // what the dialog resolved, such as "Shape: Trail shape", or "Shapes (0)" when no id
        // matched.
        val description = dlg.findViewById<android.widget.TextView>(R.id.tvItemDescription).text.toString()
        dlg.findViewById<EditText>(R.id.etExportName).setText(name)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return description
    }

    @Test
    fun shapeIsExportedAsGeoJsonAndReadBack() {
        val map = mapScreen()
        val reader = GeoJsonReader(app)
        val fc = reader.parseString(app, """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"title":"Trail"},"geometry":{"type":"LineString","coordinates":[[-99.1,19.4],[-99.2,19.5]]}}]}""")
        val id = ShapeStore.getInstance(app).insertFeatureCollection(fc, "Trail shape")

        assertEquals("Shape: Trail shape", export(map, 10, longArrayOf(id), "trail"))
        val out = File(AppHelper.getShapesDir(app), "trail.geojson")
        // the file is written in the background: read it once it is whole
        assertTrue(flow.waitFor { out.exists() && runCatching { reader.parseString(app, out.readText()).paths.size == 1 }.getOrDefault(false) })
        val back = reader.parseString(app, out.readText())
        assertEquals(1, back.paths.size)
        assertEquals("Trail", back.paths[0].title)
        assertEquals(2, back.paths[0].points.size)
    }

    @Test
    fun measurementIsSavedListedExportedAndDeleted() {
        val map = mapScreen()
        val db = MeasurementDb.getOrCreate(app)
        val area = arrayListOf(AGeoPoint(19.40, -99.10), AGeoPoint(19.40, -99.20), AGeoPoint(19.50, -99.20))
        // insert returns the row id that findById, the export and deleteByIds all use below.
        val id = db.insert(RecordedTrack(-1, "Field", "three corners", 0L, RecordedTrack.TrackType.AREA.code, 0.0, 0.0, 15, area))
        val stored = db.findById(id)!!
        assertEquals("Field", stored.getName())
        assertEquals(3, stored.polygon.size)
        assertTrue(db.queryMeasurements().any { it.id == id })

        // A measurement is exported as a .kml file in the waypoints folder, not in the shapes
        // folder.
        assertEquals("Measurement: Field", export(map, 11, longArrayOf(id), "field"))
        val kml = File(AppHelper.getWaypointsDir(app), "field.kml")
        // the file is written in the background: its first bytes may stand before its name
        assertTrue(flow.waitFor { kml.exists() && kml.readText().contains("Field") })

        // deleteByIds returns the number of rows removed: 1 means exactly this measurement went,
        // and findById must then give null.
        assertEquals(1, db.deleteByIds(arrayOf(id)))
        assertEquals(null, db.findById(id))
    }

    @Test
    fun shapeThatIsGoneIsNotExported() {
        val map = mapScreen()
        // No shape is stored under 987654, so the dialog counts zero shapes.
        assertEquals("Shapes (0)", export(map, 10, longArrayOf(987654), "none"))
        // The condition never holds, so this waits out the full limit and gives any background
        // writer time to act before the check that no file appeared.
        flow.waitFor(2) { false }
        assertTrue(!File(AppHelper.getShapesDir(app), "none.geojson").exists())
    }
}
