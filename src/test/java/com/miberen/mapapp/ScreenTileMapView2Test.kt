/*
 * Checks how the map view clips a geographic line to its screen rectangle with `zoomToBox` on a
 * 256 px square view. Each test passes a line's two end points and reads the clipped screen ends
 * from the shared output points `a` and `b`, which each call overwrites.
 */
package com.miberen.mapapp

import android.app.Application
import app.route.FloatPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The map view cuts a geographic line to the screen (`zoomToBox`): the grid, goto and route overlays draw only what
 * it returns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenTileMapView2Test {

    /**
     * A view laid out as a 256 px square, so its edges are at 0 and 256. The asserts below place
     * longitude 0 and the equator at its middle, x = y = 128.
     */
    private val view = RuntimeEnvironment.getApplication().let { ctx ->
        ScreenTileMapView2(ctx).apply {
            layout(0, 0, 256, 256)
            init(ctx, ctx.cacheDir, null, null, 0.0, 0.0, 3)
        }
    }

    /**
     * Output points reused by every call; they are read only after a call has returned true.
     */
    private val a = FloatPoint()
    private val b = FloatPoint()

    @Test
    fun aLineThroughTheViewIsCutAtItsEdgesAndOneOutsideIsNotDrawn() {
        // The meridian at longitude 0 from 85° N to 85° S crosses the whole view. It is cut to the
        // top edge at (128, 0) and the bottom edge at y = 256.
        assertTrue(view.zoomToBox(85.0, 0.0, -85.0, 0.0, a, b, true))
        assertEquals(128f, a.x, 0.5f)
        assertEquals(0f, a.y, 0.5f)
        assertEquals(256f, b.y, 0.5f)

        assertFalse("a meridian far east of the view", view.zoomToBox(85.0, 170.0, -85.0, 170.0, a, b, true))
    }

    @Test
    fun aLineFromInsideKeepsItsInnerEndAndEndsAtTheEdge() {
        // The equator from 0° to 179° east starts at the centre (128, 128), which stays as it is,
        // and is cut at the right edge, giving b = (256, 128).
        assertTrue(view.zoomToBox(0.0, 0.0, 0.0, 179.0, a, b, true))
        assertEquals(128f, a.x, 0.5f)
        assertEquals(256f, b.x, 0.5f)
        assertEquals(128f, b.y, 0.5f)
    }
}
