package com.miberen.mapapp.shapes

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.DialogFragment
import app.dialogs.ItemActionFragment
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.model.AGeoPoint
import app.route.FloatPoint
import R.GeoJsonReader
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The shape list as the user runs it from the map screen's menu "Shapes": the stored shapes, a shape's details with
 * "Show on the map" (pinned: the map draws it), rename, export as GeoJSON and delete of a selection.
 */
@RunWith(RobolectricTestRunner::class)
class ShapeListTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    private val store get() = ShapeStore.getInstance(app)

    @After
    fun stop() = flow.stop()

    /** Each test's app has its own data folder: the store opens its shapes.db there. */
    @Before
    fun freshStore() = ShapeStore.reset()

    private fun shape(name: String, lon: Double): Long {
        val fc = GeoJsonReader(app).parseString(app, """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"$name path"},"geometry":{"type":"LineString","coordinates":[[$lon,19.4],[${lon + 0.1},19.5]]}},
            {"type":"Feature","properties":{"name":"$name point"},"geometry":{"type":"Point","coordinates":[$lon,19.4]}}]}""")
        return store.insertFeatureCollection(fc, name)
    }

    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun nodes(root: View): List<SemanticsNode> {
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        compose(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { labels(it) }

    private fun texts(root: View) = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The clickable node that shows [text] (the last one: a dialog's button comes after its title). */
    private fun node(root: View, text: String) = nodes(root).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && text in labels(n) }

    private fun click(root: View, text: String) {
        node(root, text).config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    private fun longClick(root: View, text: String) {
        nodes(root).last { n -> n.config.getOrNull(SemanticsActions.OnLongClick) != null && text in labels(n) }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        frames()
    }

    private fun waitFor(done: () -> Boolean) = flow.waitFor { frames(); done() }

    private fun openList(): Pair<TileMapActivity, JPCShapeListActivity> {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_shapes)
        return map to flow.follow(map, JPCShapeListActivity::class.java)
    }

    @Test
    fun shapeIsShownPinnedToTheMapAndRenamed() {
        val a = shape("Ajusco", -99.3)
        shape("Xochimilco", -99.1)
        val (_, list) = openList()
        val root = list.window.decorView
        assertTrue(texts(root).toString(), waitFor { texts(root).containsAll(listOf("Ajusco", "Xochimilco")) })

        // a tap opens the details: contents and the switch that pins the shape to the map
        click(root, "Ajusco")
        assertTrue(texts(root).toString(), waitFor { "Show on the map" in texts(root) && "1 path" in texts(root).joinToString() })
        val switch = nodes(root).first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(waitFor { store.getPinnedItems().map { it.id } == listOf(a) })

        // rename from the top bar's menu
        click(root, "More options")
        click(root, "Rename")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        nodes(dialog).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Ajusco summit"))
        frames()
        click(dialog, "OK")
        assertTrue(waitFor { store.findItems(longArrayOf(a)).single().getName() == "Ajusco summit" })

        // "Show" opens the map on the shape; the map draws it (and the pinned ones): a tap on its point finds it
        flow.screenshot(list, File("target/shape-details.png"))
        click(root, "Show")
        val map2 = flow.follow(list, TileMapActivity::class.java)
        val overlays = map2.getOverlayManager(0)
        assertTrue(waitFor { overlays.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY) })
        flow.frame(map2)
        val p = map2.getMapView().projectPoint(AGeoPoint(19.4, -99.3), FloatPoint())
        val hit = (overlays.getOverlay(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY) as GDFeaturesOverlay).getFeatureInfoAt(p.x, p.y)
        assertEquals("Ajusco point", hit?.getSubtitle(app))
        assertEquals(a, hit?.featureSetId)
    }

    @Test
    fun selectionIsExportedAsGeoJsonThenDeleted() {
        val a = shape("Ajusco", -99.3)
        val b = shape("Xochimilco", -99.1)
        val (_, list) = openList()
        val root = list.window.decorView
        assertTrue(texts(root).toString(), waitFor { texts(root).containsAll(listOf("Ajusco", "Xochimilco")) })
        longClick(root, "Xochimilco")
        assertTrue(list.viewModel.multiSelectMode.value)

        click(root, "More options")
        click(root, "Export")
        flow.idle()
        val frag = list.supportFragmentManager.fragments.filterIsInstance<ItemActionFragment>().single()
        val dlg = (frag as DialogFragment).dialog as AlertDialog
        assertEquals("Shape: Xochimilco", dlg.findViewById<android.widget.TextView>(R.id.tvItemDescription).text.toString())
        dlg.findViewById<EditText>(R.id.etExportName).setText("xochi")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val out = File(AppHelper.getShapesDir(app), "xochi.geojson")
        assertTrue(flow.waitFor { out.exists() })
        assertEquals(1, GeoJsonReader(app).parseString(app, out.readText()).paths.size)

        // delete asks first; Yes removes the selected shape only
        click(root, "More options")
        click(root, "Delete")
        assertTrue(texts(root).toString() + texts(ShadowDialog.getLatestDialog().window!!.decorView), waitFor { list.viewModel.statusMessage.value == "Delete 1 item?" })
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Yes")
        assertTrue(waitFor { store.findItems(longArrayOf(a, b)).map { it.id } == listOf(a) })
        assertTrue(waitFor { "Xochimilco" !in texts(root) && "Ajusco" in texts(root) })
        assertFalse(list.viewModel.multiSelectMode.value)
    }

    @Test
    fun deletingAFolderDeletesTheShapesInIt() {
        val folder = store.createFolder(app, "Trails")
        val a = shape("Ajusco", -99.3)
        store.moveItems(longArrayOf(a), folder)
        val (_, list) = openList()
        val root = list.window.decorView
        assertTrue(texts(root).toString(), waitFor { "Trails" in texts(root) && "Ajusco" !in texts(root) })
        // a tap opens the folder
        click(root, "Trails")
        assertTrue(texts(root).toString(), waitFor { "Ajusco" in texts(root) })
        store.deleteItems(store.findItems(longArrayOf(folder)))
        assertTrue(store.findItems(longArrayOf(folder, a)).isEmpty())
    }
}
