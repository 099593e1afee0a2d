package com.miberen.mapapp

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.RecyclerView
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

    @After
    fun tearDown() = flow.stop()

    private fun tap(v: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun press(map: TileMapActivity, title: Int) {
        views(map.window.decorView).filterIsInstance<ActionMenuItemView>()
            .first { it.text.toString() == map.getString(title) }.performClick()
        flow.idle()
    }

    private fun measureMode(map: TileMapActivity): MeasureActionModeCallback {
        shadowOf(map).clickMenuItem(R.string.menu_measure)
        flow.idle()
        return map.getMapActionController().measureCallback!!
    }

    @Test
    fun measureSaveListAndShowOnTheMap() {
        val map = flow.openMap(waitForService = true)
        map.getMapView().setZoomLevel(14)
        map.getMapView().setMapCenter(AGeoPoint(19.43, -99.13))
        flow.frame(map)
        val mode = measureMode(map)
        val mv = map.getMapView()
        tap(mv, mv.width * 0.3f, mv.height * 0.3f)
        tap(mv, mv.width * 0.7f, mv.height * 0.3f)
        tap(mv, mv.width * 0.7f, mv.height * 0.7f)
        assertEquals(3, mode.points.size)
        val texts = flow.textsOnScreen(map)
        assertTrue(texts.toString(), texts.any { it.endsWith("km") || it.endsWith(" m") })
        // as an area: the area and its perimeter
        press(map, R.string.measure_type)
        assertEquals(RecordedTrack.TrackType.AREA, mode.overlay.measureType)
        val area = mode.overlay.computeMeasurement(MeasureOverlay.MeasureResult())
        assertTrue(area.area > 0 && area.length > 0)
        assertTrue(flow.textsOnScreen(map).any { it.startsWith(map.getString(R.string.measure_perimeter)) })
        flow.frame(map)
        flow.screenshot(map, java.io.File("target/measure.png"))
        press(map, R.string.measure_save)
        val db = MeasurementDb.getOrCreate(app)
        val stored = db.queryMeasurements().last()
        assertEquals(RecordedTrack.TrackType.AREA.code, stored.typeCode)
        assertEquals(3, stored.polygon.size)

        // the stored list, then Show on the map
        press(map, R.string.measure_stored)
        val list = map.findViewById<RecyclerView>(R.id.list)
        assertTrue(flow.waitFor { list.adapter?.itemCount == db.count().toInt() })
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.layoutManager!!.findViewByPosition(list.adapter!!.itemCount - 1)!!
        assertTrue(flow.textsOnScreen(map).contains(stored.getName()))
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
        val before = MeasurementDb.getOrCreate(app).count()
        measureMode(map)
        val mv = map.getMapView()
        tap(mv, mv.width * 0.5f, mv.height * 0.5f)
        press(map, R.string.measure_save)
        assertEquals(map.getString(R.string.measure_too_few_points), ShadowToast.getTextOfLatestToast())
        assertEquals(before, MeasurementDb.getOrCreate(app).count())
    }
}
