package com.miberen.mapapp.shapes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.bottomsheet.JPCBottomSheetVectorFeatureMainFragment
import app.route.FloatPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.model.AGeoPoint
import R.GeoJsonReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * A pinned shape on the map: a tap opens its sheet (JPCBottomSheetVectorFeatureMainFragment), the sheet's details
 * button opens ShapeDetailsActivity, whose menu "Edit style" opens the style editor; a picked colour is stored.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShapeDetailsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so getInstance is called on each use.
     */
    private val store get() = ShapeStore.getInstance(app)

    @After
    fun stop() = flow.stop()

    /** Stores a lake polygon (or the given [geometry]) as a pinned shape "Lakes" and opens the map on it (the shape list's "Show"). */
    private fun mapOnPinnedLake(geometry: String = """{"type":"Polygon","coordinates":
            [[[-99.20,19.41],[-99.18,19.41],[-99.18,19.43],[-99.20,19.43],[-99.20,19.41]]]}"""): Pair<TileMapActivity, Long> {
        val fc = GeoJsonReader(app).parseString(app, """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"title":"Chapultepec lake"},"geometry":$geometry}]}""")
        // the store stays open between tests: only this test's shape is pinned
        store.getPinnedItems().forEach { it.setReadOnly(false); store.updatePinned(it) }
        val id = store.insertFeatureCollection(fc, "Lakes")
        // Setting read-only and writing it back with updatePinned is what pins the new shape here.
        store.findItems(longArrayOf(id)).first().also { it.setReadOnly(true); store.updatePinned(it) }
        val map = flow.openMap()
        // Delivered to the running map as a new intent, asking it to show the vector shape with
        // this id.
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.vector_ft")
            .putExtra("shapeId", id))
        flow.idle()
        return map to id
    }

    private fun sheet(map: TileMapActivity) = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    /**
     * It taps only while the sheet is missing, so a retry never taps on an open sheet.
     * 19.426/-99.196 lies inside the lake, whose latitude runs 19.41 to 19.43 and longitude -99.20
     * to -99.18.
     */
    private fun openSheet(map: TileMapActivity) =
        assertTrue(flow.waitFor { if (sheet(map) !is JPCBottomSheetVectorFeatureMainFragment) flow.tapAt(map, 19.426, -99.196); sheet(map) is JPCBottomSheetVectorFeatureMainFragment })

    private fun nodes(root: View): List<SemanticsNode> {
        // Only the first Compose root of a depth-first walk is searched. With none, the list stays
        // empty.
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        // The unmerged tree keeps a button's text as a child node, which closeSheet relies on.
        compose(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun texts(a: Activity) = nodes(a.window.decorView).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Five steps of 20 ms give 100 ms of main-looper time, so queued UI work runs.
     */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * The compressed flag must be 0 for the blob to be read as plain JSON text. With no row for
     * the id, reading the cursor throws.
     */
    private fun storedGeoJson(id: Long): String = store.getDatabase()
        .rawQuery("SELECT geojson_blob, compressed FROM shapes WHERE _id=?", arrayOf(id.toString())).use { c ->
            c.moveToFirst(); assertEquals(0, c.getInt(1)); String(c.getBlob(0))
        }

    @Test
    fun tapOnAPinnedShapeOpensItsSheetWithItsName() {
        val (map, _) = mapOnPinnedLake()
        openSheet(map)
        // the feature's title and the shape's name (loaded in the background)
        assertTrue(flow.waitFor { frames(); texts(map).containsAll(listOf("Chapultepec lake", "Lakes")) })
        flow.screenshot(map, File("target/shape-sheet.png"))
        closeSheet(map)
    }

    /** The sheet's "Close" closes it. */
    private fun closeSheet(map: TileMapActivity) {
        // last picks the final clickable node, in walk order, whose children read "Close".
        nodes(map.window.decorView).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.any { it.text == "Close" } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(flow.waitFor { sheet(map) == null })
    }

    /** Back on the map, which loads the pinned shapes from shapes.db again: whether it draws [colour] [dy] pixels below [lat]/[lon]. */
    private fun mapShows(map: TileMapActivity, lat: Double, lon: Double, colour: Int, dy: Int = 0): Boolean {
        // Pause then resume makes the map reload the pinned shapes, so a style stored by the
        // editor reaches the drawing.
        flow.reached!!.pause().resume()
        val v = map.getMapView() as View
        // Projects the geographic point to pixels of the map view.
        val p = FloatPoint().also { map.getMapView().projectPoint(AGeoPoint(lat, lon), it) }
        // The whole view is drawn into a fresh bitmap on each try. A pixel outside it makes
        // getPixel throw.
        return flow.waitFor { Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            .getPixel(p.x.toInt(), p.y.toInt() + dy) == colour }
    }

    /** The sheet's details button (the info icon): the shape's details screen. */
    private fun details(map: TileMapActivity, id: Long): ShapeDetailsActivity {
        openSheet(map)
        assertTrue(flow.waitFor { frames(); "Lakes" in texts(map) })
        nodes(map.window.decorView).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Details") == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        var started: Intent? = null
        // nextStartedActivity consumes what it returns, so each try looks at the next start, and
        // the match is kept in started.
        assertTrue(flow.waitFor { frames(); started = shadowOf(map).nextStartedActivity; started?.component?.className == ShapeDetailsActivity::class.java.name })
        // -1 as the default tells a missing extra apart from any stored id.
        assertEquals(id, started!!.getLongExtra("shapeId", -1L))
        // Robolectric records the start without running it, so the details screen is built from
        // that intent.
        return Robolectric.buildActivity(ShapeDetailsActivity::class.java, started).setup().get()
    }

    /** The details' menu "Edit style": the style editor on the shape's feature. */
    private fun styleEditor(details: ShapeDetailsActivity): ActivityController<EditGDObjectStylePropertiesWithMapActivity> {
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_edit_style))
        val styleIntent = shadowOf(details).nextStartedActivity
        assertEquals(EditGDObjectStylePropertiesWithMapActivity::class.java.name, styleIntent.component!!.className)
        return Robolectric.buildActivity(EditGDObjectStylePropertiesWithMapActivity::class.java, styleIntent).setup().also { flow.idle() }
    }

    @Test
    fun detailsFromTheSheetAndAColourPickedInTheStyleScreenIsStored() {
        val (map, id) = mapOnPinnedLake()
        val details = details(map, id)
        assertTrue(flow.waitFor { flow.textsOnScreen(details).containsAll(listOf("Lakes", "Polygons", "1")) })
        flow.screenshot(details, File("target/shape-details.png"))

        // menu "Edit style": the style editor on the shape's polygon
        val styleCtl = styleEditor(details)
        val style = styleCtl.get()
        // the map preview starts below the action bar, not under it
        flow.assertBelowActionBar(style, style.findViewById(R.id.fragH0))
        // a polygon has a fill, no marker
        assertEquals(View.GONE, style.findViewById<View>(R.id.containerMarker).visibility)
        val fills = style.findViewById<RecyclerView>(R.id.recyclerviewFillColor)
        // Measured and laid out by hand so the RecyclerView creates its colour children. Without
        // this, getChildAt(1) is null.
        fills.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
        fills.layout(0, 0, 1000, 200)
        // No fill is stored before a colour is picked.
        assertNull(Regex("\"fill\"").find(storedGeoJson(id)))
        // the second fill colour (#90caf9); leaving the screen stores it with the shape
        fills.getChildAt(1).performClick()
        // Pausing stands for leaving the screen, which triggers the store.
        styleCtl.pause()
        assertTrue(storedGeoJson(id), storedGeoJson(id).contains("\"fill\":\"#90caf9\""))
        // read back, the polygon carries the colour in its properties
        val back = store.loadFeatures(app, id)!!
        assertEquals("#90caf9", back.polygons[0].tags!!["fill"])
        // back on the map (the sheet closed), the lake is drawn in it
        closeSheet(map)
        // 19.415/-99.185 lies inside the lake's square, and 0xff90caf9 is the picked colour fully
        // opaque.
        assertTrue(mapShows(map, 19.415, -99.185, 0xff90caf9.toInt()))

        // the fill's opacity bar starts at the colour's (opaque); 60 % is kept with the shape and applied on its reload
        val again = styleEditor(details(map, id))
        val opacity = again.get().findViewById<SeekBar>(R.id.wsFillOpacity)
        assertEquals(100, opacity.progress)
        // The listener is called directly with fromUser true, as a drag reports it. 60 of 100 is
        // stored as "0.6".
        shadowOf(opacity).onSeekBarChangeListener.onProgressChanged(opacity, 60, true)
        again.pause()
        assertTrue(storedGeoJson(id), storedGeoJson(id).contains("\"fill-opacity\":\"0.6\""))
        assertEquals(0.6f, store.loadFeatures(app, id)!!.polygons[0].getFillAlpha(), 0.01f)
        // A fresh editor reads the stored opacity back into the bar.
        assertEquals(60, styleEditor(details(map, id)).get().findViewById<SeekBar>(R.id.wsFillOpacity).progress)
    }

    @Test
    fun aFilesPolygonStrokeGoesToItsOutlineAndItsOpacitiesApply() {
        val fc = GeoJsonReader(app).parseString(app, """{"type":"FeatureCollection","features":[{"type":"Feature",
            "properties":{"stroke":"#ff0000","stroke-opacity":"0.5","fill":"#00ff00","fill-opacity":"0.25"},
            "geometry":{"type":"Polygon","coordinates":[[[-99.2,19.41],[-99.18,19.41],[-99.18,19.43],[-99.2,19.41]]]}}]}""")
        val polygon = fc.polygons[0]
        // The private field "style" is read by reflection.
        val style = polygon.javaClass.getDeclaredField("style").apply { isAccessible = true }.get(polygon) as app.geo.features.OverlayStyle
        // Alpha 0x7f (127) is half of 255 from stroke-opacity 0.5, over the stroke colour #ff0000.
        assertEquals(0x7fff0000, style.outlinePaint()!!.color)
        assertEquals(0.5f, polygon.getOutlineAlpha(), 0.01f)
        assertEquals(0.25f, polygon.getFillAlpha(), 0.01f)
    }

    @Test
    fun colourAndWidthPickedForALineShowOnTheMapAfterItsReload() {
        val (map, id) = mapOnPinnedLake("""{"type":"LineString","coordinates":[[-99.20,19.426],[-99.18,19.426]]}""")
        val styleCtl = styleEditor(details(map, id))
        // the width bar (1..8) starts at the line's width, 3
        val width = styleCtl.get().findViewById<SeekBar>(R.id.wsStrokeWidth)
        assertEquals(28, width.progress)
        val colours = styleCtl.get().findViewById<RecyclerView>(R.id.recyclerViewContourColor)
        colours.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
        colours.layout(0, 0, 1000, 200)
        // the second colour (#1e88e5) and the widest line (8)
        colours.getChildAt(1).performClick()
        shadowOf(width).onSeekBarChangeListener.onProgressChanged(width, 100, true)
        styleCtl.pause()
        // the map draws the line in that colour, 3 pixels beside its middle too (a line of width 3 does not reach there)
        assertTrue(mapShows(map, 19.426, -99.19, 0xff1e88e5.toInt(), 3))
        flow.screenshot(map, File("target/shape-line-style.png"))
    }
}
