/*
 * Exercises the map's measure mode and the import of several shapes from one archive under
 * Robolectric, with a local shape-conversion stub whose address the import reads from a system
 * property. The measure tests tap the laid-out map view with synthesized touch events, press
 * action bar items found by their titles, and check the mode's points, the measurement database
 * and the stored list's Show action, which opens a second map screen. The import tests write a zip
 * into the shared folder, report a purchase, and go from the waypoint list's Import through the
 * picker result, the chooser and the import screen, each built from the intent its predecessor
 * started. The Compose screens are read and driven through their semantics trees. tearDown stops
 * the flow and the stub, clears the property and takes back the pro purchase.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.util.SharedFileHelper
import app.wizard.ShapeImportViewModel2
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.stubs.ShapeConvertStub
import com.miberen.mapapp.wizard.ImportSwitchActivity
import com.miberen.mapapp.wizard.JPCImportMultipleShapesActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import app.db.MeasurementDb
import app.route.RecordedTrack
import com.miberen.mapapp.actionmodes.MeasureActionModeCallback
import com.miberen.mapapp.model.AGeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Measuring from the map menu (tap points, read length and area, save, list the stored measurements and show one on
 * the map), and importing several shapes from a zip or KML through the import chooser.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureImportTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Started with 0 as its argument; the tests use only its baseUrl() and the names it received,
     * never a fixed address.
     */
    private val converter = ShapeConvertStub.start(0)

    init {
        // Set in the constructor, so it is in place before any import screen exists; tearDown
        // clears it again.
        System.setProperty(ShapeImportViewModel2.CONVERT_BASE_PROPERTY, converter.baseUrl())
    }

    /** The pro purchase outlives the test in this JVM: take it back, so later tests start as the free version. */
    @After
    fun tearDown() {
        flow.stop()
        converter.stop()
        System.clearProperty(ShapeImportViewModel2.CONVERT_BASE_PROPERTY)
        StartFlow.undoPro()
    }

    /**
     * Both events share one down time, so the view sees a single gesture; 400 ms of main looper
     * idling then lets the view's delayed tap handling run before the next tap.
     */
    private fun tap(v: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Depth first, each parent before its children; a view that is not a ViewGroup yields only
     * itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Finds the action bar item whose text equals the string resource; first() throws when no such
     * item is shown.
     */
    private fun press(map: TileMapActivity, title: Int) {
        views(map.window.decorView).filterIsInstance<ActionMenuItemView>()
            .first { it.text.toString() == map.getString(title) }.performClick()
        flow.idle()
    }

    /**
     * The !! fails the test when the menu item did not start the measure mode.
     */
    private fun measureMode(map: TileMapActivity): MeasureActionModeCallback {
        shadowOf(map).clickMenuItem(R.string.menu_measure)
        flow.idle()
        return map.getMapActionController().measureCallback!!
    }

    @Test
    fun measureSaveListAndShowOnTheMap() {
        val map = flow.openMap(waitForService = true)
        // A fixed zoom and center give the taps a known area; frame() lays the view out, so width
        // and height are not zero when the taps use them.
        map.getMapView().setZoomLevel(14)
        map.getMapView().setMapCenter(AGeoPoint(19.43, -99.13))
        flow.frame(map)
        val mode = measureMode(map)
        val mv = map.getMapView()
        // Three taps at the 30% and 70% marks: top left, top right, bottom right, a triangle, the
        // fewest points with an area.
        tap(mv, mv.width * 0.3f, mv.height * 0.3f)
        tap(mv, mv.width * 0.7f, mv.height * 0.3f)
        tap(mv, mv.width * 0.7f, mv.height * 0.7f)
        assertEquals(3, mode.points.size)
        val texts = flow.textsOnScreen(map)
        assertTrue(texts.toString(), texts.any { it.endsWith("km") || it.endsWith(" m") })
        // as an area: the area and its perimeter
        press(map, R.string.measure_type)
        assertEquals(RecordedTrack.TrackType.AREA, mode.overlay.measureType)
        // Recomputed from the overlay into a fresh result; a triangle of distinct points gives
        // both an area and a perimeter above zero.
        val area = mode.overlay.computeMeasurement(MeasureOverlay.MeasureResult())
        assertTrue(area.area > 0 && area.length > 0)
        assertTrue(flow.textsOnScreen(map).any { it.startsWith(map.getString(R.string.measure_perimeter)) })
        flow.frame(map)
        flow.screenshot(map, java.io.File("target/measure.png"))
        press(map, R.string.measure_save)
        val db = MeasurementDb.getOrCreate(app)
        // The newest row is taken as the one just saved; 693 then checks it kept the three tapped
        // points.
        val stored = db.queryMeasurements().last()
        assertEquals(RecordedTrack.TrackType.AREA.code, stored.typeCode)
        assertEquals(3, stored.polygon.size)

        // the stored list, then Show on the map
        press(map, R.string.measure_stored)
        val list = map.findViewById<RecyclerView>(R.id.list)
        // The adapter is ready once it shows as many rows as the database counts.
        assertTrue(flow.waitFor { list.adapter?.itemCount == db.count().toInt() })
        // The test window gives the list no size, so it is measured and laid out by hand at 480 by
        // 800; without this the layout manager binds no rows and findViewByPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.layoutManager!!.findViewByPosition(list.adapter!!.itemCount - 1)!!
        assertTrue(flow.textsOnScreen(map).contains(stored.getName()))
        // The click selects the saved row; Show then opens a new map screen whose measure mode
        // loads the three points later, hence the waitFor at 708.
        row.performClick()
        flow.idle()
        press(map, R.string.measure_show)
        val shown = flow.follow(map, TileMapActivity::class.java)
        val shownMode = shown.getMapActionController().measureCallback!!
        assertTrue(flow.waitFor { shownMode.points.size == 3 })
        assertEquals(RecordedTrack.TrackType.AREA, shownMode.overlay.measureType)
    }

    @Test
    fun onePointIsNoMeasurement() {
        val map = flow.openMap()
        // Counted first, so rows left by other tests do not matter: a single point must leave the
        // count unchanged.
        val before = MeasurementDb.getOrCreate(app).count()
        measureMode(map)
        val mv = map.getMapView()
        tap(mv, mv.width * 0.5f, mv.height * 0.5f)
        press(map, R.string.measure_save)
        assertEquals(map.getString(R.string.measure_too_few_points), ShadowToast.getTextOfLatestToast())
        assertEquals(before, MeasurementDb.getOrCreate(app).count())
    }

    // --- several shapes from a zip ---

    private val lakes = """{"type":"FeatureCollection","features":[
        {"type":"Feature","properties":{"title":"Zocalo"},"geometry":{"type":"Point","coordinates":[-99.133,19.432]}},
        {"type":"Feature","properties":{"title":"Lake"},"geometry":{"type":"Polygon","coordinates":[[[-99.2,19.3],[-99.1,19.3],[-99.1,19.4],[-99.2,19.3]]]}}]}"""

    private val trails = """<?xml version="1.0"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document><Folder><name>Trails</name>
        <Placemark><name>Ridge</name><LineString><coordinates>-99.26,19.21 -99.25,19.22 -99.24,19.24</coordinates></LineString></Placemark>
        </Folder></Document></kml>"""

    /** Map screen -> Waypoints -> Import, the picker answers with a zip of [entries]; returns the import screen. */
    private fun pickZip(name: String, entries: Map<String, String>): JPCImportMultipleShapesActivity =
        importScreen(name, entries).setup().get()

    /** [pickZip]'s steps up to the import screen, which is not created yet. */
    private fun importScreen(name: String, entries: Map<String, String>): ActivityController<JPCImportMultipleShapesActivity> {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Written into the shared folder, so getShareUri at 753 can give a provider URI for it.
        val file = File(SharedFileHelper.getSharedDir(app), name)
        ZipOutputStream(file.outputStream()).use { z ->
            entries.forEach { (n, text) -> z.putNextEntry(ZipEntry(n)); z.write(text.toByteArray()); z.closeEntry() }
        }
        val map = flow.openMap()
        // The decoded string goes in as the productId of a purchase with purchaseState 0, reported
        // to DefaultTileSource before the waypoint list opens.
        val sku = KeyDecoder.xorDecrypt("AxAUMRRdFw==", "null")
        DefaultTileSource.getOrCreate(app).onPurchasesUpdated(setOf(Purchase("{\"productId\":\"$sku\",\"purchaseState\":0}", "")))
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_list)
        val list = flow.follow(map, WaypointListActivity::class.java)
        shadowOf(list).clickMenuItem(128) // Import
        // Drains started-for-result intents until the document picker's; first() throws if there
        // is none.
        val picker = generateSequence { shadowOf(list).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        val uri = SharedFileHelper.getShareUri(app, file)
        // Robolectric's content resolver does not read the file itself; the supplier hands out a
        // new stream of the zip on each open.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Answers as the document picker would: RESULT_OK with the URI as data.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // the chooser is created only: its progress indicator animates while it is visible
        val chooser = Robolectric.buildActivity(ImportSwitchActivity::class.java, started(list, ImportSwitchActivity::class.java))
            .create().start().get()
        // Returned uncreated, so callers choose the lifecycle steps: pickZip runs setup(), the
        // projection test only create().
        return Robolectric.buildActivity(JPCImportMultipleShapesActivity::class.java, started(chooser, JPCImportMultipleShapesActivity::class.java))
    }

    /**
     * Polls until the target appears among the started activities; intents taken before it are
     * consumed and lost.
     */
    private fun started(from: Activity, target: Class<*>): Intent {
        var found: Intent? = null
        flow.waitFor {
            found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == target.name }
            found != null
        }
        // waitFor's result is ignored; on a timeout the !! fails the test instead.
        return found!!
    }

    /**
     * Five 20 ms steps move the clock 100 ms, letting Compose draw frames without idling the
     * looper for good while a progress indicator keeps animating.
     */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Finds the first Compose root in the view tree, depth first, and collects its unmerged
     * semantics nodes, each parent before its children; without a Compose view the list is empty.
     */
    private fun nodes(root: View): List<SemanticsNode> {
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        compose(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun texts(a: Activity) = nodes(a.window.decorView).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Includes the descendants' texts, so a clickable row matches even when its label sits in a
     * child node.
     */
    private fun textsIn(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { textsIn(it) }

    private fun click(a: Activity, text: String) {
        // Nodes come parent first, so last() picks the innermost clickable node holding the text;
        // the !! fails when the action has no lambda.
        nodes(a.window.decorView).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && text in textsIn(n) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    @Test
    fun severalShapesFromAZipAreImported() {
        val screen = pickZip("city.zip", mapOf("lakes.geojson" to lakes, "trails.kml" to trails))
        assertTrue(flow.waitFor { frames(); texts(screen).containsAll(listOf("lakes", "Trails")) })
        // The archive went to the converter exactly once, under its file name.
        assertEquals(listOf("city.zip"), converter.received())
        // a tap shows the shape on a map with what it holds
        click(screen, "lakes")
        assertTrue(flow.waitFor { frames(); texts(screen).any { it.contains("1 point") || it.contains("polygon") } })
        flow.screenshot(screen, File("target/import-shapes.png"))
        // the top bar's arrow (the first button on screen) goes back to the list
        nodes(screen.window.decorView).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        frames()
        val store = ShapeStore.getInstance(app)
        // Counted before OK; 810 expects three more items: the folder and its two shapes.
        val before = store.countAll()
        click(screen, screen.getString(android.R.string.ok))
        // two layers: a folder named after the archive's folder name, with both shapes in it
        assertTrue(flow.waitFor { store.countAll() == before + 3 })
        // "city" is the archive's name without ".zip"; single() fails on none or several such
        // folders.
        val folder = store.queryItems("name=?", arrayOf("city")).single()
        assertEquals(setOf("lakes", "Trails"), store.getChildItems(folder.id).map { it.getName() }.toSet())
    }

    @Test
    fun anEmptyZipHasNoShapes() {
        val screen = pickZip("empty.zip", emptyMap())
        // An archive with no entries yields no shapes, and the screen says so.
        assertTrue(flow.waitFor { frames(); texts(screen).contains(screen.getString(R.string.noShapesFound)) })
    }

    @Test
    fun aShapeInAProjectionTheAppDoesNotKnowShowsTheError() {
        // GeoJSON declaring the EPSG:2056 projection and holding no features.
        val swiss = """{"type":"FeatureCollection","crs":{"type":"name","properties":{"name":"urn:ogc:def:crs:EPSG::2056"}},"features":[]}"""
        // shown only once the import has ended: until then the screen's progress indicator keeps the looper busy
        val controller = importScreen("bern.zip", mapOf("parcels.geojson" to swiss)).create()
        // Only create() has run; the wait ends when the view model reports an error, before the
        // screen is ever shown.
        assertTrue(flow.waitFor { controller.get().viewModelOf().errorMessage.value != null })
        // The remaining lifecycle steps bring the screen on screen, and frames() lets it draw the
        // error.
        val screen = controller.start().postCreate(null).resume().visible().get()
        frames()
        assertTrue(texts(screen).any { it.startsWith("Error") && it.contains("EPSG::2056") })
    }
}
