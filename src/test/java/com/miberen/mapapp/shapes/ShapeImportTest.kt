package com.miberen.mapapp.shapes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import com.android.billingclient.api.Purchase
import com.google.android.material.textfield.TextInputEditText
import app.util.SharedFileHelper
import com.miberen.mapapp.KeyDecoder
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.wizard.ImportShapesActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Shapes imported as the user does it: the list's import picker, the import chooser, the shape import screen. */
@RunWith(RobolectricTestRunner::class)
class ShapeImportTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter: every use asks ShapeStore.getInstance(app) again rather than keeping one instance.
     */
    private val store get() = ShapeStore.getInstance(app)

    /** The purchase outlives the test in this JVM: take it back, so later tests start as the free version. */
    @After
    fun stop() {
        flow.stop()
        StartFlow.undoPro()
    }

    /**
     * Two features, one Point and one Polygon, with positions as longitude then latitude. The ring
     * repeats its first position last, as GeoJSON requires of a closed ring of at least four
     * positions.
     */
    private val twoFeatures = """{"type":"FeatureCollection","features":[
        {"type":"Feature","properties":{"title":"Zocalo"},"geometry":{"type":"Point","coordinates":[-99.133,19.432]}},
        {"type":"Feature","properties":{"title":"Lake"},"geometry":{"type":"Polygon","coordinates":[[[-99.2,19.3],[-99.1,19.3],[-99.1,19.4],[-99.2,19.3]]]}}]}"""

    /** Shapes are a pro feature: the test's own call reports the pro purchase (as ImportTest does). */
    /** Map screen -> Waypoints -> Import, the picker answers with [file]; returns the import screen reached. */
    private fun pickFile(file: File): ImportShapesActivity {
        val map = flow.openMap()
        StartFlow.buyPro()
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_list)
        val list = flow.follow(map, WaypointListActivity::class.java)
        shadowOf(list).clickMenuItem(128) // Import (the list's MENU_FILE_IMPORT)
        // nextStartedActivityForResult gives null once the queue is empty, which ends the
        // sequence; first() then throws if no ACTION_OPEN_DOCUMENT was started.
        val picker = generateSequence { shadowOf(list).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        val uri = SharedFileHelper.getShareUri(app, file)
        // Robolectric on Java 17 cannot hand out the provider's file descriptor: the resolver serves the file itself
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Hands the content uri back to the list as the picker's result, which is what starts the
        // import chooser.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // created and started only: its progress indicator animates for as long as the screen is visible
        val chooser = Robolectric.buildActivity(ImportSwitchActivity::class.java, started(list, ImportSwitchActivity::class.java))
            .create().start().get()
        return Robolectric.buildActivity(ImportShapesActivity::class.java, started(chooser, ImportShapesActivity::class.java)).setup().get()
    }

    /** The intent [from] started for [target] (the started-activity queue also holds the picker's). */
    private fun started(from: Activity, target: Class<*>): Intent {
        var found: Intent? = null
        flow.waitFor {
            // Reading the queue empties it: intents for other classes taken here are gone for
            // later calls.
            found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == target.name }
            found != null
        }
        // If the wait gives up with nothing found, !! throws here.
        return found!!
    }

    /** A file the document picker hands over (a content uri that names the file). */
    private fun file(name: String, text: String): File {
        // FileProvider keeps the first test's data folder for its authority: forget it
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return File(SharedFileHelper.getSharedDir(app), name).apply { writeText(text) }
    }

    @Test
    fun geoJsonFileIsPreviewedNamedAndStored() {
        val screen = pickFile(file("lakes.geojson", twoFeatures))
        val name = screen.findViewById<TextInputEditText>(R.id.et_name)
        flow.waitFor { name.text.toString() == "lakes.geojson" }
        // One point and one polygon, from the two features of twoFeatures.
        assertEquals("1 point", screen.findViewById<SwitchCompat>(R.id.switch_points).text)
        assertEquals("1 polygon", screen.findViewById<SwitchCompat>(R.id.switch_polygons).text)

        // the screen stores the shape under the file's name: it does not read back what is typed, so a blank
        // field is no error either (the view model refuses a blank file name)
        name.setText("")
        val before = store.countAll()
        screen.findViewById<View>(R.id.bt_import).performClick()
        // Import ends on the shape list
        var next: android.content.Intent? = null
        assertTrue(flow.waitFor { next = org.robolectric.Shadows.shadowOf(screen).nextStartedActivity; next != null })
        assertEquals(JPCShapeListActivity::class.java.name, next!!.component!!.className)
        assertEquals(before + 1, store.countAll())
        // single() fails if the name was stored twice or not at all.
        val stored = store.queryItems("name=?", arrayOf("lakes.geojson")).single()
        val features = store.loadFeatures(app, stored.id)!!
        // The Point comes back as a node, the Polygon as a polygon.
        assertEquals(1, features.nodes.size)
        assertEquals(1, features.polygons.size)
        assertEquals("Zocalo", features.nodes[0].title)
    }

    @Test
    fun aFeatureWithoutGeometryOrWithATextIdLeavesTheOthersToImport() {
        // A feature with null geometry and one whose id is a string; GeoJSON allows both.
        val screen = pickFile(file("mixed.geojson", """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"title":"Nowhere"},"geometry":null},
            {"type":"Feature","id":"lake-1","properties":{"title":"Lake"},"geometry":{"type":"Polygon","coordinates":[[[-99.2,19.3],[-99.1,19.3],[-99.1,19.4],[-99.2,19.3]]]}}]}"""))
        // Only the polygon is counted: the feature without geometry is dropped, not the whole
        // file.
        assertTrue(flow.waitFor { screen.findViewById<SwitchCompat>(R.id.switch_polygons).text == "1 polygon" })
    }

    @Test
    fun geoJsonThatIsNoFeatureCollectionShowsTheError() {
        // The text ends inside the first feature, so it is not valid JSON.
        val screen = pickFile(file("broken.geojson", """{"type":"FeatureCollection","features":[{"type":"Feature""""))
        flow.waitFor { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
        // A file that fails to parse leaves the name field empty.
        assertEquals("", screen.findViewById<TextInputEditText>(R.id.et_name).text.toString())
        val before = store.countAll()
        screen.findViewById<View>(R.id.bt_import).performClick()
        assertEquals(before, store.countAll())
    }
}
