package com.miberen.mapapp.shapes

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import app.dialogs.ItemActionFragment
import app.util.SharedFileHelper
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.jpc.JPCMoveDBItemActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.wizard.ImportShapesActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import R.GeoJsonReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The shape list as a user runs it: a GeoJSON file imported from the map screen ends on the list; sort, a new
 * folder, multi-select, move to the folder (the move screen), pin to the map, rename, export as GeoJSON.
 * An open menu or dialog is a Compose Popup, which polls its position every frame for as long as it shows: the
 * looper is never idle then, so this test runs it in bounded steps ([frames]) and never calls an unbounded idle().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShapeListTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    private val store get() = ShapeStore.getInstance(app)
    /**
     * The list screen once it exists; draw() does nothing while it is null.
     */
    private var shown: JPCShapeListActivity? = null

    /** The purchase outlives the test in this JVM: take it back, so later tests start as the free version. */
    @After
    fun stop() {
        flow.stop()
        StartFlow.undoPro()
    }

    private val lakes = """{"type":"FeatureCollection","features":[
        {"type":"Feature","properties":{"title":"Zocalo"},"geometry":{"type":"Point","coordinates":[-99.133,19.432]}},
        {"type":"Feature","properties":{"title":"Lake"},"geometry":{"type":"Polygon","coordinates":[[[-99.2,19.3],[-99.1,19.3],[-99.1,19.4],[-99.2,19.3]]]}}]}"""

    /**
     * At most [n] main-looper tasks; when none is due the clock moves on a frame. (Under Robolectric a vsync request
     * moves the clock itself, so a per-frame loop keeps tasks due forever and idle()/idleFor() never return.)
     */
    private fun frames(n: Int = 60) {
        val looper = shadowOf(Looper.getMainLooper())
        // Each step runs at most one task, and moves the clock 16 ms only when none is due: 60
        // steps let at most 960 ms pass.
        repeat(n) { if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(16)); if (!looper.isIdle) looper.runOneTask() }
    }

    /**
     * Counts windows by class name, so any root view whose class name contains Popup counts.
     */
    private fun popups() = windows().count { it.javaClass.name.contains("Popup") }

    /** Bounded: steps the looper (and lets background work run) until [done], at most 15 s. */
    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        // Each round runs up to 60 frames, draws, and sleeps 20 ms so background threads can
        // finish; the check after the deadline gives one last chance.
        while (System.currentTimeMillis() < end) { frames(); draw(); if (done()) return true; Thread.sleep(20) }
        return done()
    }

    /** Draws the list once, as the display does (Robolectric draws nothing itself; Compose lays out before drawing). */
    private fun draw() = shown?.window?.decorView?.takeIf { it.width > 0 }?.let {
        // Skipped until the window has a width: a bitmap of width zero cannot be created.
        it.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(it.width, it.height, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    /** The activity of class [cls] that [from] started, created and shown (bounded idling). */
    private fun <T : Activity> opened(from: Activity, cls: Class<T>): ActivityController<T> {
        var found: Intent? = null
        // Reading the queue empties it: started intents for other classes are dropped.
        assertTrue(waitFor { found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; found != null })
        // frames() after setup lets the first composition and its posted work run.
        return Robolectric.buildActivity(cls, found).setup().also { frames() }
    }

    /** Every window's Compose semantics (the screen, its menus and dialogs are windows of their own). */
    private fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val g = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList()
    }

    private fun nodes(): List<SemanticsNode> {
        val roots = windows()
        // Depth-first: the first ViewRootForTest below the window's root view, or null for a
        // window without Compose.
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? android.view.ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { compose(p.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        // The unmerged tree keeps a child's text on the child's own node; labels() gathers it back
        // up to the clickable parent.
        roots.filter { it.isAttachedToWindow }.mapNotNull { compose(it) }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { labels(it) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the clickable node that shows [text] (the last one: a menu or dialog comes after the screen). */
    private fun click(text: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        // The failure message lists the texts on screen and the shape names the view model holds.
        assertTrue("$text in ${texts()} ${shown?.viewModel?.shapeList?.map { it.getName() }}", waitFor { nodes().any { it.config.getOrNull(action) != null && text in labels(it) } })
        nodes().last { it.config.getOrNull(action) != null && text in labels(it) }.config[action].action!!.invoke()
        frames()
    }

    /** Types [text] into the last text field (or the one labelled [field]). */
    private fun type(text: String, field: String? = null) {
        nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null && (field == null || field in labels(it)) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    private fun back(root: View) {
        // A full key press, down then up, as the hardware sends it.
        for (a in intArrayOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP))
            root.dispatchKeyEvent(android.view.KeyEvent(a, android.view.KeyEvent.KEYCODE_BACK))
        frames()
    }

    /** The shape names in the list, top to bottom. */
    private fun listed(vararg names: String) = texts().filter { it in names }

    /** Map screen -> Waypoints -> Import, the picker answers with [file]; Import on the shape import ends on the list. */
    private fun importToList(file: File): ActivityController<JPCShapeListActivity> {
        val map = flow.openMap()
        StartFlow.buyPro() // shapes are a pro feature
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_list)
        val list = flow.follow(map, WaypointListActivity::class.java)
        shadowOf(list).clickMenuItem(128) // Import
        val picker = generateSequence { shadowOf(list).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        val uri = SharedFileHelper.getShareUri(app, file)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        var chooserIntent: Intent? = null
        assertTrue(waitFor { chooserIntent = generateSequence { shadowOf(list).nextStartedActivity }.firstOrNull { it.component?.className == ImportSwitchActivity::class.java.name }; chooserIntent != null })
        // created and started only: its progress indicator animates for as long as the screen is visible
        val chooser = Robolectric.buildActivity(ImportSwitchActivity::class.java, chooserIntent).create().start().get()
        val screen = opened(chooser, ImportShapesActivity::class.java).get()
        assertTrue(waitFor { screen.findViewById<EditText>(R.id.et_name).text.toString() == file.name })
        screen.findViewById<View>(R.id.bt_import).performClick()
        return opened(screen, JPCShapeListActivity::class.java)
    }

    /**
     * Each waitFor may take 15 s, so six waits that run out exceed the 90 s timeout.
     */
    @Test(timeout = 90_000)
    fun importedShapesAreSortedSelectedMovedPinnedRenamedAndExported() {
        // Ajusco is stored straight into the store before the import, so lakes.geojson is the
        // newer of the two.
        val fc = GeoJsonReader(app).parseString(app, """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"top"},"geometry":{"type":"Point","coordinates":[-99.3,19.2]}}]}""")
        val ajusco = store.insertFeatureCollection(fc, "Ajusco")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val listScreen = importToList(File(SharedFileHelper.getSharedDir(app), "lakes.geojson").apply { writeText(lakes) })
        val list = listScreen.get().also { shown = it }
        val lake = store.queryItems("name=?", arrayOf("lakes.geojson")).single().id
        assertEquals(1, store.loadFeatures(app, lake)!!.polygons.size)
        assertTrue(texts().toString(), waitFor { listed("Ajusco", "lakes.geojson").size == 2 })
        flow.screenshot(list, File("target/shape-list.png"))
        assertEquals(0, popups()) // no Popup at rest

        // sort: the newest first, then by name
        assertEquals(listOf("lakes.geojson", "Ajusco"), listed("Ajusco", "lakes.geojson"))
        click("More options")
        assertEquals(1, popups()) // an open menu is a Popup
        // frames(30) lets the menu's Popup close before the count is read.
        click(app.getString(R.string.sort_by)); frames(30)
        assertEquals(0, popups())
        click("Name")
        assertTrue(texts().toString(), waitFor { listed("Ajusco", "lakes.geojson") == listOf("Ajusco", "lakes.geojson") })
        back(windows().last()) // the sort dialog closes by back
        // a new folder
        click("More options"); click("New folder"); type("Trails"); click("OK")
        assertTrue(texts().toString(), waitFor { "Trails" in texts() })
        val trails = store.queryItems("name=?", arrayOf("Trails")).single().id

        // multi-select: a long press starts it, a tap adds a shape, a tap takes it out again
        click("lakes.geojson", long = true)
        assertTrue(list.viewModel.multiSelectMode.value)
        click("Ajusco")
        assertEquals(setOf(lake, ajusco), list.viewModel.selectedShapes.map { it.id }.toSet())
        // The second tap takes Ajusco out again, so only the lake is moved.
        click("Ajusco")
        // move to the folder: the move screen, the folder picked in its dialog, Move
        click("More options"); click("Move to folder")
        val move = opened(list, JPCMoveDBItemActivity::class.java)
        assertTrue(texts().toString(), waitFor { "lakes.geojson" in texts() })
        click("Choose the folder"); click("Trails"); click("Move")
        assertTrue(waitFor { store.getChildItems(trails).map { it.id } == listOf(lake) })
        assertTrue(waitFor { move.get().isFinishing })
        // The move screen finishes itself; its controller is then taken down by hand.
        move.pause().stop().destroy()
        listScreen.pause().resume() // back on the list, which reloads
        assertTrue(texts().toString(), waitFor { "Ajusco" in texts() && "lakes.geojson" !in texts() })

        // into the folder; a tap on the shape opens its details, the switch pins it to the map
        click("Trails")
        click("lakes.geojson")
        assertTrue(texts().toString(), waitFor { "Show on the map" in texts() })
        flow.screenshot(list, File("target/shape-list-details.png"))
        // The first node that is both toggleable and clickable: the pin switch of the details.
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(waitFor { store.getPinnedItems().map { it.id } == listOf(lake) })
        // rename from the details' menu
        click("More options"); click("Rename"); type("Lakes", field = "Name"); click("OK")
        assertTrue(waitFor { store.findItems(longArrayOf(lake)).single().getName() == "Lakes" })
        // export as GeoJSON through the item dialog, read back
        click("More options"); click("Export")
        // single(): exactly one item dialog must be open.
        val frag = list.supportFragmentManager.fragments.filterIsInstance<ItemActionFragment>().single()
        val dlg = (frag as DialogFragment).dialog as AlertDialog
        dlg.findViewById<EditText>(R.id.etExportName).setText("lakes-out")
        dlg.findViewById<android.widget.CheckBox>(R.id.cbExportToDevice).performClick() // save on the device, not share
        // Lets the checkbox change settle before OK.
        frames()
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The export name gets the .geojson extension and lands in the shapes folder.
        val out = File(AppHelper.getShapesDir(app), "lakes-out.geojson")
        assertTrue(waitFor { out.exists() && out.length() > 0 })
        // The exported file must hold the same node and polygon as the import.
        val back = GeoJsonReader(app).parseString(app, out.readText())
        assertEquals(1, back.nodes.size)
        assertEquals(1, back.polygons.size)

        // back from the details: the folder's list, with the new name
        back(list.window.decorView)
        assertTrue(texts().toString(), waitFor { "Show on the map" !in texts() && "Lakes" in texts() })
        // a long press selects the shape; the selection's Delete asks first, Yes deletes it
        click("Lakes", long = true)
        click("More options"); click(app.getString(R.string.shapes_delete)); click(app.getString(R.string.yes))
        assertTrue(texts().toString(), waitFor { "Lakes" !in texts() && !list.viewModel.multiSelectMode.value })
        assertEquals(0, store.findItems(longArrayOf(lake)).size)
    }
}
