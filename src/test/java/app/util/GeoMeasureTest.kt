/*
 * Checks VincentyGeodesic distance, AreaCalculator area and perimeter of a small square, and a
 * PolylineCodec round trip. Points are given as AGeoPoint(latitude, longitude).
 */
package app.util

import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Distances and areas on the ellipsoid, and the polyline codec. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GeoMeasureTest {

    @Test
    fun vincentyMatchesTheGeodeticReference() {
        // Flinders Peak to Buninyong, the classic test line of Vincenty's formulae: 54972.271 m
        val d = GeodesicCalculator.VincentyGeodesic().distanceMeters(
            -(37 + 57 / 60.0 + 3.72030 / 3600), 144 + 25 / 60.0 + 29.52440 / 3600,
            -(37 + 39 / 60.0 + 10.15610 / 3600), 143 + 55 / 60.0 + 35.38390 / 3600
        )
        // Must match to within 1 cm.
        assertEquals(54972.271, d, 0.01)
    }

    @Test
    fun areaAndPerimeterOfASquareKilometreBlock() {
        // 0.01° x 0.01° at the equator: 1105.7 m (north-south) x 1113.2 m (east-west)
        val square = arrayListOf<GeoPoint>(
            AGeoPoint(0.0, 0.0), AGeoPoint(0.0, 0.01), AGeoPoint(0.01, 0.01), AGeoPoint(0.01, 0.0)
        )
        // The ring is given without repeating its first point, yet the expected perimeter includes
        // the closing edge back to it.
        val calculator = AreaCalculator()
        // The tolerance is 0.2 % of 1,230,865 m², about 2462 m².
        assertEquals(1113.2 * 1105.7, calculator.computeArea(square), 1113.2 * 1105.7 * 0.002)
        assertEquals(2 * (1113.2 + 1105.7), calculator.computePerimeter(square), 1.0)
    }

    @Test
    fun polylineEncodesGoogleExampleAndDecodesBack() {
        val points = listOf<GeoPoint>(AGeoPoint(38.5, -120.2), AGeoPoint(40.7, -120.95), AGeoPoint(43.252, -126.453))
        val codec = PolylineCodec()
        val encoded = codec.encodePolyline(points)
        // Compared as an exact string, so each encoded delta must round identically.
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", encoded)
        val decoded = codec.decodePolyline(encoded)
        // Decoding must return all three points; the last one is checked to 1e-5, the codec's
        // step.
        assertEquals(3, decoded.size)
        assertEquals(43.252, decoded[2].latitude, 1e-5)
        assertEquals(-126.453, decoded[2].longitude, 1e-5)
    }
}
