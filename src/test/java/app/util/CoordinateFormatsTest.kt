/*
 * Checks the Coordinate parsers and formatters, UtmConverter writing into a Coordinate2, and
 * MgrsConverter. Parsed points come back in a DoublePoint with x as longitude and y as latitude.
 * The UTM and MGRS tests parse a grid text and convert or compare again, so both directions are
 * exercised.
 */
package app.util

import app.route.DoublePoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Parsing and formatting in each coordinate format the app offers: decimal, DM, DMS, UTM, MGRS. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoordinateFormatsTest {

    @Test
    fun decimalAndDmsParseToTheSameValue() {
        // A comma is accepted as the decimal separator.
        assertEquals(19.4326, Coordinate.parseDecimal("19,4326").getDecimalValue(), 1e-9)
        val dms = Coordinate.parseDms("W 99° 7' 59.5\"")
        // 99° 7' 59.5" is 99 + 0.116667 + 0.016528 = 99.133194; the W letter makes it negative.
        assertEquals(-(99 + 7 / 60.0 + 59.5 / 3600.0), dms.getDecimalValue(), 1e-6)
        // getDegrees keeps the sign of the whole value.
        assertEquals(-99, dms.getDegrees())
    }

    @Test
    fun southAndWestKeepTheirSignWithZeroDegrees() {
        // With zero degrees only the hemisphere letter carries the sign: 30' is 0.5°, and S makes
        // it -0.5.
        assertEquals(-0.5, Coordinate.parseDms("S 0° 30'").getDecimalValue(), 1e-9)
        assertEquals(-0.25, Coordinate.parseDms("W 0° 15'").getDecimalValue(), 1e-9)
    }

    @Test
    fun formatsDmsAndDmWithHemisphere() {
        val c = Coordinate(-99.1332)
        // 0.1332° is 7.992', and 0.992' is 59.52", shown rounded as 59.5.
        assertEquals("99°07'59.5\"W", c.formatLongitude(Coordinate.DmsFormat.DEGMINSEC))
        assertEquals("99°7.992'S", c.formatLatitude(Coordinate.DmsFormat.DEGMIN))
        // 0.4326° is 25.956', and 0.956' is 57.36", shown as 57.4.
        assertEquals("19°25'57.4\"N", Coordinate(19.4326).formatLatitude(Coordinate.DmsFormat.DEGMINSEC))
    }

    @Test
    fun utmOnTheCentralMeridianAndBack() {
        val utm = UtmConverter()
        val coord = Coordinate2()
        // -99° is the central meridian of UTM zone 14, so the easting is exactly the 500000 m
        // false easting; 19°N lies in band Q.
        utm.toUtm(19.0, -99.0, coord)
        assertEquals(14, coord.zone)
        assertEquals("Q", coord.band)
        assertEquals(500000.0, coord.easting, 0.01)

        val back = DoublePoint()
        // The grid text is parsed to a point and converted again; easting and northing must match
        // to 1 cm.
        utm.parseCoordinate("14Q 484000 2148000", back)
        val again = Coordinate2()
        utm.toUtm(back.y, back.x, again)
        assertEquals(484000.0, again.easting, 0.01)
        assertEquals(2148000.0, again.northing, 0.01)
    }

    @Test
    fun utmSouthernHemisphereUsesFalseNorthing() {
        val coord = Coordinate2()
        // 151°E falls in zone 56; 33°S is band H. Southern northings are offset by 10,000,000 m,
        // so they land between 6 and 10 million.
        UtmConverter().toUtm(-33.0, 151.0, coord)
        assertEquals(56, coord.zone)
        assertEquals("H", coord.band)
        assertTrue(coord.northing > 6_000_000 && coord.northing < 10_000_000)
    }

    @Test(expected = IllegalArgumentException::class)
    fun utmRejectsPolarLatitudes() {
        // 85°N is beyond UTM's northern limit of 84°, and the converter throws
        // IllegalArgumentException.
        UtmConverter().toUtm(85.0, 10.0, Coordinate2())
    }

    @Test
    fun mgrsFormatsTheReferenceExampleAndParsesBack() {
        // the Washington Monument, the worked example of the US National Grid
        val mgrs = MgrsConverter()
        // format writes zone, band, square letters and two five-digit numbers with no spaces;
        // parseCoordinate below accepts the spaced form.
        assertEquals("18SUJ2348706483", mgrs.format(38.8895, -77.0352))
        val p = DoublePoint()
        mgrs.parseCoordinate("18S UJ 23487 06483", p)
        assertEquals(38.8895, p.y, 1e-4)
        assertEquals(-77.0352, p.x, 1e-4)
        assertFalse(mgrs.isValid("not a grid reference"))
    }

    @Test
    fun mgrsWithFewerDigitsIsTheCornerOfItsSquare() {
        val mgrs = MgrsConverter()
        val short = DoublePoint()
        val full = DoublePoint()
        // Three-digit pairs are 100 m precision. They parse to the same point as the digits padded
        // with zeros, which is the square's corner.
        mgrs.parseCoordinate("18S UJ 234 064", short)
        mgrs.parseCoordinate("18S UJ 23400 06400", full)
        assertEquals(full.y, short.y, 1e-9)
        assertEquals(full.x, short.x, 1e-9)
    }
}
