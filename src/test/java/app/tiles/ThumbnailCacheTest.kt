/*
 * A route saved in RouteDatabase is requested through ThumbnailCache. The first call returns null,
 * and the callback later reports the list position to refresh. The test pumps the main looper
 * until that callback arrives, then asks again and inspects the bitmap's pixels. NATIVE graphics
 * mode makes Robolectric render real pixels, so colours can be counted.
 */
package app.tiles

import android.graphics.Bitmap
import android.os.Looper
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.db.RouteDatabase
import app.route.RouteInfo
import app.route.RouteResult
import com.miberen.mapapp.R
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The route list's thumbnails: a route stored in routes.db is drawn in the background as the list asks for it
 * (`getThumbnail(ctx, routeId, imageView, position)`), the list is told which row to refresh, and the next ask
 * returns the picture with the route's line.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailCacheTest {

    @Test
    fun aStoredRouteGetsAThumbnailWithItsLine() {
        val app = RuntimeEnvironment.getApplication()
        val points = listOf(AGeoPoint(19.43, -99.13), AGeoPoint(19.47, -99.09), AGeoPoint(19.52, -99.14))
        // The bounding box comes from the same three points, so the route's extent and its line
        // agree.
        val id = RouteDatabase.getOrCreate(app).saveRoute(RouteResult(RouteInfo("Centro"), BBox84.fromPoints(points), points))
        // saveRoute returns the new row ID, which must be positive.
        assertTrue(id > 0)

        val refreshed = mutableListOf<Int>()
        // Only successful draws are recorded. A failed draw leaves the list empty, and the wait
        // below then runs out.
        val cache = ThumbnailCache(app) { success, position -> if (success) refreshed += position }
        val imageView = ImageView(app)
        // Position 7 is arbitrary; the callback must echo it back unchanged.
        assertNull("not drawn yet", cache.getThumbnail(app, id, imageView, 7))
        // Polls for up to 10 s, idling the main looper so the callback posted from the background
        // can run.
        val end = System.currentTimeMillis() + 10_000
        while (refreshed.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Exactly one refresh, for the position that was asked for.
        assertEquals(listOf(7), refreshed)

        val thumb: Bitmap? = cache.getThumbnail(app, id, imageView, 7)
        assertNotNull(thumb)
        // Only the width is checked; the pixels are read as a size × size square.
        val size = app.resources.getDimensionPixelSize(R.dimen.default_list_thumb_size)
        assertEquals(size, thumb!!.width)
        val pixels = IntArray(size * size).also { thumb.getPixels(it, 0, size, 0, 0, size, size) }
        val line = ContextCompat.getColor(app, R.color.trackTinted)
        // Counts exact colour matches only. More matching pixels than the side length means a
        // drawn line, not a dot.
        assertTrue("the route's line is drawn", pixels.count { it == line } > size)
        assertTrue("start and end are marked", ContextCompat.getColor(app, R.color.trackTintedStart) in pixels)
    }
}
